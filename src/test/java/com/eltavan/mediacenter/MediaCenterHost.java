package com.eltavan.mediacenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cybergarage.upnp.Action;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;
import org.eltavan.upnp.MediaGate;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Test helper: the media center's saved options (kept aside and put back), the storage folders a
 * test makes under the device's absolute paths (removed afterwards), and DMRService as the main
 * screen starts it, with the media server only (the renderer has tests of its own).
 */
final class MediaCenterHost {
    static final File CFG = new File("/data/data/com.eltavan.mediacenter/files/mediacenter.cfg");
    private final File appDir = new File("/data/data/com.eltavan.mediacenter");
    private boolean appDirExisted;
    private byte[] savedCfg;
    private final List<File> made = new ArrayList<File>();
    private ServiceController<DMRService> service;

    /** Keeps the existing options aside and saves the given ones. */
    void saveOptions(String options) throws Exception {
        appDirExisted = appDir.exists();
        if (CFG.exists())
            savedCfg = Files.readAllBytes(CFG.toPath());
        CFG.getParentFile().mkdirs();
        Files.write(CFG.toPath(), options.getBytes());
        DMRService.setOptSave(null);
    }

    static String options() throws Exception {
        return new String(Files.readAllBytes(CFG.toPath()));
    }

    /** Makes the folders, remembering the topmost one each path adds. */
    void makeDirs(String... paths) {
        for (String path : paths) {
            File top = null;
            for (File f = new File(path); !f.exists(); f = f.getParentFile())
                top = f;
            if (top != null) {
                made.add(top);
                new File(path).mkdirs();
            }
        }
    }

    void startServices() {
        ShadowSystemProperties.override("net.upnp.dmr.enabled", "no");
        service = Robolectric.buildService(DMRService.class).create().startCommand(0, 1);
    }

    void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        for (int n = made.size() - 1; n >= 0; n--)
            delete(made.get(n));
        CFG.delete();
        if (savedCfg != null)
            Files.write(CFG.toPath(), savedCfg);
        if (!appDirExisted) {
            CFG.getParentFile().delete();
            appDir.delete();
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        f.delete();
    }

    /** The titles under the media server's root, as a Browse answers them. */
    static List<String> servedTitles() throws Exception {
        Action browse = DMRService.amlMG.getService(MediaGate.CONTENT_DIRECTORY).getAction("Browse");
        browse.setArgumentValue("ObjectID", "0");
        browse.setArgumentValue("BrowseFlag", "BrowseDirectChildren");
        browse.setArgumentValue("StartingIndex", "0");
        browse.setArgumentValue("RequestedCount", "0");
        DMRService.amlMG.actionControlReceived(browse);
        Node didl = new XmlPullParser().parse(browse.getArgumentValue("Result"));
        List<String> titles = new ArrayList<String>();
        for (int n = 0; n < didl.getNNodes(); n++)
            titles.add(didl.getNode(n).getNodeValue("dc:title"));
        return titles;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int n = 0; n < 50; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(100);
        }
        fail("timed out");
    }
}
