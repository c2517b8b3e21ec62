/*
 * Exercises the control point of AmlMediaCenterService against a real MediaGate server on
 * loopback, through the server list DeviceScan and the DeviceBrowser it opens. Each test starts
 * the server and the service in its own order, then polls with waitFor. waitFor idles the main
 * looper between sleeps so results posted from network threads reach the views. The grid helper
 * reads cell names from the adapter and treats a missing adapter as no cells.
 */
package com.eltavan.mediacenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.cybergarage.upnp.media.server.directory.file.FileDirectory;
import org.eltavan.upnp.MediaGate;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The control point of AmlMediaCenterService, its server list DeviceScan and DeviceBrowser, over loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {
    /**
     * Folders made here are removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null in the test that makes no server, which is why stop checks it.
     */
    private MediaGate gate;
    private ServiceController<AmlMediaCenterService> controlPoint;

    @After
    public void stop() {
        controlPoint.destroy();
        if (gate != null)
            gate.stop();
    }

    /**
     * Tries seconds × 10 times, 100 ms apart: waitFor(10, ...) allows 100 tries, about ten seconds
     * plus idling time, then fails the test.
     */
    private static void waitFor(int seconds, Callable<Boolean> done) throws Exception {
        for (int n = 0; n < seconds * 10; n++) {
            // Runs what background threads posted to the main thread before checking.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    private static List<Object> names(GridView grid) {
        List<Object> names = new ArrayList<Object>();
        // getAdapter may be null before the first list arrives; the loop then adds nothing.
        for (int n = 0; grid.getAdapter() != null && n < grid.getAdapter().getCount(); n++)
            names.add(((Map<?, ?>) grid.getAdapter().getItem(n)).get("item_name"));
        return names;
    }

    @Test
    public void serverIsListedBrowsedAndPlayed() throws Exception {
        File music = tmp.newFolder("Music");
        byte[] song = "ID3 song".getBytes();
        Files.write(new File(music, "song.mp3").toPath(), song);
        gate = new MediaGate();
        gate.setFriendlyName("Server-Test");
        gate.start();
        // The content directory is added to the already running server; its folder is what the
        // browser later lists as Music.
        gate.addContentDirectory(new FileDirectory(music.getPath(), music.getPath()));

        controlPoint = Robolectric.buildService(AmlMediaCenterService.class).create();
        // The control point must list the server before DeviceScan opens, since the next lines
        // expect exactly one cell at once.
        waitFor(10, () -> AmlMediaCenterService.amlCP.getMediaServerNameList().contains("Server-Test"));

        DeviceScan scan = Robolectric.buildActivity(DeviceScan.class).setup().get();
        GridView servers = (GridView) scan.findViewById(R.id.dmpgridview);
        assertEquals(1, servers.getAdapter().getCount());
        // getView builds the cell as shown, so its TextView can be read and the cell passed to the
        // click.
        View cell = servers.getAdapter().getView(0, null, servers);
        assertEquals("Server-Test", ((TextView) cell.findViewById(R.id.item_name)).getText().toString());
        servers.performItemClick(cell, 0, 0);
        Intent opened = shadowOf(scan).getNextStartedActivity();
        assertEquals(DeviceBrowser.class.getName(), opened.getComponent().getClassName());

        // The browser is built from the intent the scan screen started, which carries the chosen
        // server.
        ActivityController<DeviceBrowser> browser = Robolectric.buildActivity(DeviceBrowser.class, opened).setup();
        final GridView grid = (GridView) browser.get().findViewById(R.id.gridview);
        waitFor(10, () -> names(grid).equals(Arrays.asList("Music")));
        grid.performItemClick(null, 0, 0);
        // Opening Music lists its file under the title song, without the .mp3 extension.
        waitFor(10, () -> names(grid).equals(Arrays.asList("song")));
        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("audio/*", play.getStringExtra("media_type"));
        // The media_uri is fetched over loopback and must give back the file's exact bytes.
        assertArrayEquals(song, new URL(play.getStringExtra("media_uri")).openStream().readAllBytes());

        // Back goes up one level, from the folder to the root holding Music.
        browser.get().onBackPressed();
        waitFor(10, () -> names(grid).equals(Arrays.asList("Music")));
    }

    @Test
    public void refreshBeforeTheControlPointIsUpListsItsServers() throws Exception {
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from threads without their own handler land in crashes; the finally block
        // puts the old default handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            gate = new MediaGate();
            gate.setFriendlyName("Server-Test");
            gate.start();
            DeviceScan scan = Robolectric.buildActivity(DeviceScan.class).setup().get();
            scan.findViewById(R.id.refresh).performClick();
            // The refresh runs for a second with no control point before the service is created.
            Thread.sleep(1000);
            controlPoint = Robolectric.buildService(AmlMediaCenterService.class).create();
            final GridView servers = (GridView) scan.findViewById(R.id.dmpgridview);
            waitFor(10, () -> names(servers).equals(Arrays.asList("Server-Test")));
            // Once the server is listed, the progress bar must be hidden and no thread may have
            // thrown.
            assertEquals(View.GONE, scan.findViewById(R.id.progress_bar).getVisibility());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void nothingAnsweringShowsToast() throws Exception {
        controlPoint = Robolectric.buildService(AmlMediaCenterService.class).create();
        DeviceScan scan = Robolectric.buildActivity(DeviceScan.class).setup().get();
        scan.findViewById(R.id.refresh).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.progress_bar).getVisibility());

        // the search gives up after 15 ticks of 2 seconds
        waitFor(40, () -> ShadowToast.getLatestToast() != null);
        // The toast uses its own view, whose R.id.tx text is checked.
        TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tx);
        assertEquals(scan.getString(R.string.no_device), text.getText().toString());
        assertEquals(View.GONE, scan.findViewById(R.id.progress_bar).getVisibility());
    }
}
