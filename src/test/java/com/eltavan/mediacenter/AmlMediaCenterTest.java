/*
 * Robolectric tests of the AmlMediaCenter launcher activity under a shadowed hardware name. Each
 * test builds the screen after the @Before method has saved options and set the hardware to
 * "amlogic". It then reads the application's shadow for the services and activities it started or
 * stopped. Services come off the shadow queues in the order they were started, so DMRService must
 * come before AmlMediaCenterService in each check.
 */
package com.eltavan.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The launcher screen: its device check, the services it starts and stops, the error screen and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class AmlMediaCenterTest {
    private final MediaCenterHost host = new MediaCenterHost();
    private Application app;

    @Before
    public void amlogicBox() throws Exception {
        host.saveOptions("dmrenablemode:apk;dmsenablemode:apk;");
        // The hardware name is the device check that the first test flips: with "amlogic" the
        // screen stays open, and with "robolectric" it finishes during create.
        ShadowBuild.setHardware("amlogic");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        host.tearDown();
    }

    /**
     * getNextStartedService removes the queue's head, so successive calls walk the services in
     * start order. When none is left it returns null, and the getComponent call then throws.
     */
    private String nextStartedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private static String opened(AmlMediaCenter screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensOnAmlogicStartingBothServicesAndFinishesElsewhere() {
        AmlMediaCenter screen = Robolectric.buildActivity(AmlMediaCenter.class).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals(DMRService.class.getName(), nextStartedService());
        assertEquals(AmlMediaCenterService.class.getName(), nextStartedService());

        // Only screens built after this line see the new hardware name; create alone is enough for
        // the second screen to be finishing.
        ShadowBuild.setHardware("robolectric");
        assertTrue(Robolectric.buildActivity(AmlMediaCenter.class).create().get().isFinishing());
    }

    @Test
    public void withoutNetworkShowsErrorAndQuitsOnItsResult() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network that the shadow ConnectivityManager knows is replaced by a disconnected
        // one, so the screen finds no connection at all.
        for (NetworkInfo info : cm.getAllNetworkInfo())
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        AmlMediaCenter screen = Robolectric.buildActivity(AmlMediaCenter.class).setup().get();
        // Without a network the screen starts neither service, so the service queue is empty.
        assertNull(shadowOf(app).getNextStartedService());
        Intent error = shadowOf(screen).getNextStartedActivity();
        assertEquals(UPnPError.class.getName(), error.getComponent().getClassName());
        assertEquals("error_net", error.getStringExtra("error_type"));

        // A result for the error intent, with result code 100 and no data, is enough to finish the
        // launcher.
        shadowOf(screen).receiveResult(error, 100, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        AmlMediaCenter screen = Robolectric.buildActivity(AmlMediaCenter.class).setup().get();
        screen.findViewById(R.id.media_server).performClick();
        assertEquals(DMSShare.class.getName(), opened(screen));
        screen.findViewById(R.id.media_player).performClick();
        assertEquals(DeviceScan.class.getName(), opened(screen));
        screen.findViewById(R.id.settings).performClick();
        assertEquals(Settings.class.getName(), opened(screen));
    }

    @Test
    public void leavingTheAppStopsTheServers() {
        ActivityController<AmlMediaCenter> main = Robolectric.buildActivity(AmlMediaCenter.class).setup();
        // DMRService's option store, set through a static call, gets a fresh OptionSave before the
        // screen is taken down.
        DMRService.setOptSave(new OptionSave());
        // another screen of the app on top and back again stops nothing
        main.pause().resume();
        // A pause followed by a resume stops no service.
        assertNull(shadowOf(app).getNextStoppedService());

        // The screen is finished first, so the pause, stop and destroy that follow are a real exit
        // and not a screen going behind another; the services then stop in the order they were
        // started.
        main.get().finish();
        main.pause().stop().destroy();
        assertEquals(DMRService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AmlMediaCenterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
