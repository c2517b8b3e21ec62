/*
 * Checks DMSShare, the screen over a running media server, through its grid of shares, its enable
 * button and its share-mode dialog. open saves a share mode and folder list and starts the
 * services through MediaCenterHost before building the screen, so the server is up when the screen
 * reads it. switchWithoutServerDoesNothing skips the services to see the screen with none. What is
 * served is read back with servedTitles, what was saved with options, and dialog buttons are
 * pressed on the latest dialog shown.
 */
package com.eltavan.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eltavan.upnp.MediaGate;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The media server screen over the running server: its shares, the server switch and the share mode. */
@RunWith(RobolectricTestRunner.class)
public class DMSShareTest {
    /**
     * Gives each test its own folders to share, removed after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MediaCenterHost host = new MediaCenterHost();
    private DMSShare screen;

    @After
    public void tearDown() throws Exception {
        host.tearDown();
    }

    private void open(String shareMode, String... shares) throws Exception {
        // Shares are joined with ",,," inside dmsdirlist: shares a and b save "dmsdirlist:a,,,b;",
        // and none saves "dmsdirlist:;".
        host.saveOptions("dmssharemode:" + shareMode + ";dmsdirlist:" + String.join(",,,", shares) + ";");
        host.startServices();
        screen = Robolectric.buildActivity(DMSShare.class).setup().get();
    }

    private GridView grid() {
        return (GridView) screen.findViewById(R.id.dmsgridview);
    }

    /**
     * The grid's first cell is the add entry, then one cell per share, named by the folder's last
     * path segment.
     */
    private List<String> cellNames() {
        List<String> names = new ArrayList<String>();
        for (int n = 0; n < grid().getCount(); n++)
            names.add(((Map<?, ?>) grid().getItemAtPosition(n)).get("item_name").toString());
        return names;
    }

    /**
     * Acts on ShadowDialog.getLatestDialog, so the wanted dialog must be the one just opened.
     */
    private void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
    }

    @Test
    public void listsSharesAndRemovesOneAfterConfirm() throws Exception {
        final File music = tmp.newFolder("Music");
        // a USB disk that is no longer plugged in
        String unplugged = DMSAddShare.USB_PATH + "/sdb1";
        // The unplugged path is listed on screen though nothing exists there; only the Music
        // folder is served.
        open("dir", music.getPath(), unplugged);
        MediaCenterHost.waitFor(() -> MediaCenterHost.servedTitles().equals(Collections.singletonList("Music")));
        assertEquals(Arrays.asList(screen.getString(R.string.dms_add), "Music", "sdb1"), cellNames());
        // performItemClick returns true only when an item click listener ran, here on the
        // unplugged share.
        assertTrue(grid().performItemClick(null, 2, 2));

        // A long click on Music asks for confirmation; OK then drops it from the list, the saved
        // options and what is served.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, 1, 1);
        clickDialogButton(R.id.btn_ok);
        assertEquals(Collections.singletonList(unplugged), MediaGate.DirList);
        assertTrue(MediaCenterHost.options(), MediaCenterHost.options().contains("dmsdirlist:" + unplugged + ";"));
        assertEquals(Collections.emptyList(), MediaCenterHost.servedTitles());
        assertEquals(Arrays.asList(screen.getString(R.string.dms_add), "sdb1"), cellNames());
    }

    @Test
    public void serverTurnsOffAndOn() throws Exception {
        open("dir");
        Button enable = (Button) screen.findViewById(R.id.enableDms);
        // While the server runs, the button offers to stop it.
        assertEquals(screen.getString(R.string.dms_stop), enable.getText().toString());

        enable.performClick();
        // Each click flips the server and its label and saves the new status.
        assertFalse(DMRService.amlMG.isDMSStart);
        assertEquals(screen.getString(R.string.dms_start), enable.getText().toString());
        assertTrue(MediaCenterHost.options().contains("dmsstatus:disable;"));

        enable.performClick();
        assertTrue(DMRService.amlMG.isDMSStart);
        assertEquals(screen.getString(R.string.dms_stop), enable.getText().toString());
        assertTrue(MediaCenterHost.options().contains("dmsstatus:enable;"));
    }

    @Test
    public void switchWithoutServerDoesNothing() throws Exception {
        host.saveOptions("dmssharemode:dir;");
        // No services are started and a fresh OptionSave is set; the click must then leave the
        // label as it was.
        DMRService.setOptSave(new OptionSave());
        screen = Robolectric.buildActivity(DMSShare.class).setup().get();
        Button enable = (Button) screen.findViewById(R.id.enableDms);
        String label = enable.getText().toString();
        enable.performClick();
        assertEquals(label, enable.getText().toString());
    }

    @Test
    public void savedShareModeIsServedAndSwitches() throws Exception {
        File photos = tmp.newFolder("Photos");
        open("disk", photos.getPath());
        // In disk mode the served root is the three type folders Photo, Music and Video, not the
        // saved Photos folder.
        assertEquals(Arrays.asList("Photo", "Music", "Video"), MediaCenterHost.servedTitles());
        assertEquals(Arrays.asList(screen.getString(R.string.dms_add), screen.getString(R.string.myphoto),
                screen.getString(R.string.mymusic), screen.getString(R.string.myvideo)), cellNames());

        screen.findViewById(R.id.configDms).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg)).check(R.id.btn_dir);
        clickDialogButton(R.id.btn_ok);
        assertEquals(DMSAddShare.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MediaCenterHost.options().contains("dmssharemode:dir;"));
        assertEquals(Collections.singletonList("Photos"), MediaCenterHost.servedTitles());

        screen.findViewById(R.id.configDms).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg)).check(R.id.btn_disk);
        clickDialogButton(R.id.btn_ok);
        assertTrue(MediaCenterHost.options().contains("dmssharemode:disk;"));
        assertEquals(4, cellNames().size());
        assertEquals(Arrays.asList("Photo", "Music", "Video"), MediaCenterHost.servedTitles());
    }
}
