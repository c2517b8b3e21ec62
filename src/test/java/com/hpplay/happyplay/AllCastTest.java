/*
 * Checks AllCast against a Robolectric application by reading each call's effect back from
 * somewhere else. Setters are read from the default shared preferences and SessionState. Start and
 * stop calls are read from the broadcasts and service intents that the application's shadow
 * records. A separate instance built with a null Context is checked for its fallback return
 * values. setUp clears the singletons before each test, so no state carries over between tests.
 */
package com.hpplay.happyplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllCastTest {
    private Application app;
    private AllCast allCast;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before AllCast is built, so SessionState.getInstance in the tests below returns a
        // state that no earlier test has touched.
        SdkHost.freshSingletons();
        app = RuntimeEnvironment.getApplication();
        allCast = new AllCast(app, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Gathers the action of every broadcast sent so far, in send order; an empty list means no
     * call has broadcast anything yet.
     */
    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void settersKeepSwitchesNamePasswordAndModes() {
        // Each setter returns true only because it has a Context to write to; the null-Context
        // case returns false and is checked in the last test.
        assertTrue(allCast.setAirPlaySwitch(false));
        assertTrue(allCast.setDMRSwitch(true));
        assertTrue(allCast.setAirPlayPassword("1234"));
        assertTrue(allCast.setScreenCodeAuthorizedMode(true));
        assertTrue(allCast.setDeviceName("Living room"));
        // The defaults passed to getBoolean and getString are the opposite of the expected values,
        // so a setter that stored nothing would fail here.
        assertFalse(prefs.getBoolean("happyplay_is_enable_airplay", true));
        assertTrue(prefs.getBoolean("happyplay_is_enable_dlna", false));
        assertEquals("1234", allCast.getAirPlayPassword());
        assertTrue(allCast.getScreenCodeAuthorizedMode());
        assertEquals("Living room", prefs.getString("happyplay_name_custom", null));
        // The name is stored twice, in the preferences and in SessionState.serviceName.
        assertEquals("Living room", SessionState.getInstance().serviceName);

        // modes 1..3 are kept as 0..2; anything else falls back to 0
        allCast.setMirrorDisplayMode(3);
        assertEquals(2, prefs.getInt("mirror_display_mode_index", -1));
        allCast.setMirrorDisplayMode(4);
        assertEquals(0, prefs.getInt("mirror_display_mode_index", -1));
        // Setters only store values: none of the calls in this test sends a broadcast.
        assertTrue(broadcastActions().isEmpty());
    }

    @Test
    public void startAndStopGoOutAsBroadcastsAndServiceCalls() {
        assertTrue(allCast.startAirPlayService());
        assertTrue(allCast.stopAirPlayService());
        assertTrue(allCast.startDMRService());
        assertTrue(allCast.stopDMRService());
        assertTrue(allCast.changeDeviceName("Kitchen"));
        // Each of the five calls sends exactly one broadcast, and the list must match them in call
        // order.
        assertEquals(Arrays.asList("com.hpplaysdk.jmdns.START", "com.hpplaysdk.jmdns.STOP",
                "com.hpplaysdk.happyplay.DLNA_RENDER_START", "com.hpplaysdk.happyplay.DLNA_RENDER_STOP",
                "com.hpplaysdk.devicename.CHANGED"), broadcastActions());
        // changeDeviceName both broadcasts the change and stores the name the way setDeviceName
        // does.
        assertEquals("Kitchen", prefs.getString("happyplay_name_custom", null));

        allCast.startDaemonService();
        // The daemon is started and stopped through explicit service intents, which are taken one
        // at a time from the shadow's started and stopped queues.
        assertEquals(daemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        allCast.stopDaemonService();
        assertEquals(daemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceSlotsAreNamedByIndexInRange() {
        // A TXT record holding one length-prefixed entry: the leading 3 counts the three bytes
        // that follow it.
        byte[] txt = {3, 'a', '=', '1'};
        // Slot 3 is in range, so the call returns 0, marks channelBusy[3] and stores the name and
        // port in serviceProfiles[3].
        assertEquals(0, allCast.publishService(3, "Box", "_demo._tcp", "local.", (short) 8080, (short) 4, txt));
        SessionState state = SessionState.getInstance();
        assertTrue(state.channelBusy[3]);
        assertEquals("Box", state.serviceProfiles[3].name);
        assertEquals(8080, state.serviceProfiles[3].port);
        allCast.removeService(3);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The argument passed as 4 comes back as the INDEX extra of both broadcasts: first
        // REPUBLSH, then REOVE.
        assertEquals("com.hpplaysdk.jmdns.REPUBLSH", sent.get(0).getAction());
        assertEquals(4, sent.get(0).getIntExtra("INDEX", 0));
        assertEquals("com.hpplaysdk.jmdns.REOVE", sent.get(1).getAction());
        assertEquals(4, sent.get(1).getIntExtra("INDEX", 0));

        // Slot 10 is out of range, so the call returns -1; removing slot -1 sends nothing, so the
        // count stays at the two broadcasts sent above.
        assertEquals(-1, allCast.publishService(10, "Box", "_demo._tcp", "local.", (short) 8080, (short) 4, txt));
        allCast.removeService(-1);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void portsShowOnlyWhileTheServerRuns() {
        assertFalse(allCast.isAirPlayRuning());
        // While the server is not running, the port reads -2.
        assertEquals(-2, allCast.getAirPlayPort());
        // what mainServer sets once its AirPlay socket is bound
        SessionState state = SessionState.getInstance();
        // Setting just these two SessionState fields is enough for isAirPlayRuning to report true
        // and for the port to read back as 52233.
        state.audioBufferSize = 52233;
        state.hasAudio = true;
        assertTrue(allCast.isAirPlayRuning());
        assertEquals(52233, allCast.getAirPlayPort());
    }

    @Test
    public void withoutContextEachCallGivesItsSentinel() {
        // With a null Context each call returns a fixed fallback instead of throwing.
        // publishService returns -2, while setPublishType and getAirPlayPort return -1, which
        // differs from the -2 a running-context port check gives. The boolean calls return false
        // and the password is empty.
        AllCast none = new AllCast(null, null);
        assertEquals(-2, none.publishService(0, "Box", "_demo._tcp", "local.", (short) 1, (short) 0, new byte[0]));
        assertEquals(-1, none.setPublishType(true));
        assertEquals(-1, none.getAirPlayPort());
        assertFalse(none.setDeviceName("Box"));
        assertFalse(none.startAirPlayService());
        assertEquals("", none.getAirPlayPassword());
        none.startDaemonService();
        // startDaemonService starts no service, and no call in this test broadcasts anything.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
