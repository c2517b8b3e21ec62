/*
 * Drives the shared-folder picker DMSAddShare against a running media server set up by
 * MediaCenterHost. Each test saves options in directory share mode with a given folder list, makes
 * storage folders under the screen's device paths, starts the services and then the screen. It
 * reads results from the grid's item maps by their "item_name" and "item_sel" keys. Clicks and
 * long clicks find a cell by its shown name, so tests work on names and not positions.
 */
package com.eltavan.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eltavan.upnp.MediaGate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Choosing the shared folders: the storage roots of the box, its folders, the path bar and the share toggle. */
@RunWith(RobolectricTestRunner.class)
public class DMSAddShareTest {
    private static final String MOVIES = DMSAddShare.NAND_PATH + "/Movies";
    private static final String MUSIC = DMSAddShare.NAND_PATH + "/Music";
    private static final String USB_DISK = DMSAddShare.USB_PATH + "/sda1";
    /**
     * Owns the options file and the folders made for one test; its tearDown removes the folders
     * and puts the saved options back.
     */
    private final MediaCenterHost host = new MediaCenterHost();
    private ActivityController<DMSAddShare> controller;

    @After
    public void tearDown() throws Exception {
        host.tearDown();
    }

    /**
     * shares becomes the whole dmsdirlist value, so an empty string saves an empty list. The
     * .thumbs folder is made beside Movies and Music, yet the folder listing checked later holds
     * only Movies and Music.
     */
    private void open(String shares) throws Exception {
        host.saveOptions("dmssharemode:dir;dmsdirlist:" + shares + ";");
        host.makeDirs(MOVIES, MUSIC, DMSAddShare.NAND_PATH + "/.thumbs", DMSAddShare.SD_PATH, USB_DISK, DMSAddShare.SATA_PATH);
        // Marks the SD path mounted so the SD card shows among the roots.
        ShadowEnvironment.setExternalStorageState(new File(DMSAddShare.SD_PATH), Environment.MEDIA_MOUNTED);
        host.startServices();
        controller = Robolectric.buildActivity(DMSAddShare.class).setup();
    }

    private GridView grid() {
        return (GridView) controller.get().findViewById(R.id.gridview);
    }

    /**
     * The name must be in the grid; its index in names() picks the item map.
     */
    private Map<?, ?> cell(String name) {
        return (Map<?, ?>) grid().getItemAtPosition(names(grid()).indexOf(name));
    }

    private List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<String>();
        for (int n = 0; n < view.getCount(); n++)
            names.add(((Map<?, ?>) view.getItemAtPosition(n)).get("item_name").toString());
        return names;
    }

    private void click(String name) {
        int pos = names(grid()).indexOf(name);
        // Passes a null view and uses the position as the id.
        grid().performItemClick(null, pos, pos);
    }

    private void longClick(String name) {
        int pos = names(grid()).indexOf(name);
        // Calls the long-click listener directly, with the grid and a null view.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, pos, pos);
    }

    @Test
    public void listsStorageRootsFoldersAndPath() throws Exception {
        open(MUSIC);
        DMSAddShare screen = controller.get();
        assertEquals(Arrays.asList(screen.getString(R.string.memory_device_str), screen.getString(R.string.sdcard_device_str),
                screen.getString(R.string.usb_device_str) + "(A:)", screen.getString(R.string.sata_device_str)), names(grid()));

        // Opening a root puts a back entry first; the remaining folders are sorted before
        // comparing, so their listed order is not checked.
        click(screen.getString(R.string.memory_device_str));
        List<String> folders = names(grid());
        assertEquals(screen.getString(R.string.str_back), folders.remove(0));
        Collections.sort(folders);
        assertEquals(Arrays.asList("Movies", "Music"), folders);
        // Music is in the saved list, so it starts selected; Movies is not.
        assertEquals(R.drawable.item_img_sel, cell("Music").get("item_sel"));
        assertEquals(R.drawable.item_img_unsel, cell("Movies").get("item_sel"));

        HorizontialListView path = (HorizontialListView) screen.findViewById(R.id.path);
        assertEquals(Arrays.asList("all devices", screen.getString(R.string.memory_device_str)), names(path));
        // The path bar's first entry leads back to the four roots.
        path.performItemClick(null, 0, 0);
        assertEquals(4, grid().getCount());
    }

    @Test
    public void ejectedDiskReturnsToTheRoots() throws Exception {
        open("");
        click(controller.get().getString(R.string.usb_device_str) + "(A:)");
        // No folders are made inside the USB disk, so the grid holds a single cell.
        assertEquals(1, grid().getCount());

        // the mount event names the disk's mount point of the /mnt layout
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/sda1")));
        // The eject is handled through the main looper, which waitFor idles every 100 ms for up to
        // 50 tries.
        MediaCenterHost.waitFor(() -> grid().getCount() == 4);
    }

    @Test
    public void sharingAFolderSavesItAndServesIt() throws Exception {
        open("");
        click(controller.get().getString(R.string.memory_device_str));
        longClick("Movies");
        assertEquals(R.drawable.item_img_sel, cell("Movies").get("item_sel"));
        assertTrue(MediaGate.DirList.contains(MOVIES));
        MediaCenterHost.waitFor(() -> MediaCenterHost.servedTitles().contains("Movies"));
        // Pausing is what writes the options file, and it must hold both the mode and a list with
        // only Movies.
        controller.pause();
        assertTrue(MediaCenterHost.options(), MediaCenterHost.options().contains("dmssharemode:dir;"));
        assertTrue(MediaCenterHost.options(), MediaCenterHost.options().contains("dmsdirlist:" + MOVIES + ";"));

        controller.resume();
        // A second long click on the same folder unshares it.
        longClick("Movies");
        assertEquals(R.drawable.item_img_unsel, cell("Movies").get("item_sel"));
        assertFalse(MediaGate.DirList.contains(MOVIES));
        assertFalse(MediaCenterHost.servedTitles().contains("Movies"));
    }
}
