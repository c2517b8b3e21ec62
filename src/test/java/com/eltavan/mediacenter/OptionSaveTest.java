/*
 * Checks that option values written through one OptionSave are read back by a new OptionSave from
 * a config file under the app's data directory. The before and after methods set aside any
 * existing file and restore it afterwards, so the test starts from defaults and leaves the file as
 * it found it.
 */
package com.eltavan.mediacenter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionSaveTest {
    private final File cfg = new File("/data/data/com.eltavan.mediacenter/files/mediacenter.cfg");
    private final File appDir = new File("/data/data/com.eltavan.mediacenter");
    private boolean appDirExisted;
    private byte[] saved;

    @Before
    public void keepExisting() throws Exception {
        appDirExisted = appDir.exists();
        if (cfg.exists()) {
            saved = Files.readAllBytes(cfg.toPath());
            // Removing the file makes the first OptionSave below see defaults, such as the name
            // MediaCenter.
            cfg.delete();
        }
    }

    @After
    public void restore() throws Exception {
        cfg.delete();
        if (saved != null)
            Files.write(cfg.toPath(), saved);
        // Directories are removed only when this test caused them to exist; a directory that was
        // there before is left alone.
        if (!appDirExisted) {
            cfg.getParentFile().delete();
            appDir.delete();
        }
    }

    @Test
    public void settingsAndSharesSurviveRestart() {
        OptionSave first = new OptionSave();
        assertEquals("MediaCenter", first.getDeviceName());
        first.setDeviceName("Living room");
        first.setDMRMode("auto");
        first.setDMSShareMode("disk");
        List<String> shares = new ArrayList<String>(Arrays.asList("/storage/a", "/storage/b"));
        first.setDMSList(shares);

        // The test expects a new instance to see each value set on the first one; the DMS mode,
        // never set, stays apk.
        OptionSave second = new OptionSave();
        assertEquals("Living room", second.getDeviceName());
        assertEquals("auto", second.getDMRMode());
        assertEquals("apk", second.getDMSMode());
        assertEquals("disk", second.getDMSShareMode());
        assertEquals(shares, second.getDMSList());

        // a share list longer than one read
        for (int n = 0; n < 200; n++)
            shares.add("/storage/external_storage/sda1/Music/Album " + n);
        // Adds 200 paths of about 45 characters each, some 9,000 characters of list in all.
        second.setDMSList(shares);
        assertEquals(shares, new OptionSave().getDMSList());
    }
}
