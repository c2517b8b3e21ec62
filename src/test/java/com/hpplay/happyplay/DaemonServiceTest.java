/*
 * Drives daemonService under Robolectric only as far as it can run without its native library. It
 * covers the START_SERVICE and STOP_SERVICE broadcasts, the private uid helper and the receiver
 * that turns AllCast requests into daemon work. It also covers the Wi-Fi configuration builder and
 * the HttpFileHandler worker, which serves playlists on local port 54321. setUp clears the
 * singletons and sets the application's uid to 1000 before each test. Tests that skip onCreate
 * fill the daemon's fields by hand before registering its receivers.
 */
package com.hpplay.happyplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkHost.freshSingletons();
        app = RuntimeEnvironment.getApplication();
        // A uid of 1000 passes the daemon's check that getAppUid() is at most 1000;
        // aNonSystemUidIsRefused changes the uid within its own test.
        SdkHost.setAppUid(app, 1000);
    }

    /**
     * Sent broadcasts reach registered receivers only when queued main-looper work runs, so every
     * test that broadcasts calls this afterwards.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True if any broadcast sent so far had this action, whatever its position or how many times
     * it was sent.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void bootBroadcastStartsTheDaemonWhichStopsWithoutItsNativeLibrary() {
        app.sendBroadcast(new Intent("com.hpplaysdk.happyplay.START_SERVICE"));
        idle();
        // The receiver answers START_SERVICE with an explicit start of daemonService, which is
        // read back from the shadow's started queue.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(daemonService.class.getName(), start.getComponent().getClassName());

        // Building the service with the received intent runs onCreate. Without the native library,
        // the daemon broadcasts NOT_SUPPORT and stops itself.
        daemonService daemon = Robolectric.buildService(daemonService.class, start).create().get();
        assertTrue(sent("com.hpplaysdk.happyplay.NOT_SUPPORT"));
        assertTrue(shadowOf(daemon).isStoppedBySelf());
    }

    @Test
    public void bootBroadcastStopsTheDaemon() {
        new AllCast(app, null).startDaemonService();
        app.sendBroadcast(new Intent("com.hpplaysdk.happyplay.STOP_SERVICE"));
        idle();
        assertEquals(daemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // The daemon's uid check (onCreate) lies behind the native library, so it is read here directly.
    @Test
    public void aNonSystemUidIsRefused() throws Exception {
        daemonService daemon = Robolectric.buildService(daemonService.class).create().get();
        // getAppUid is private, so it is reached by reflection; a uid of 1000 passes the bound and
        // 10057 does not.
        Method appUid = daemonService.class.getDeclaredMethod("getAppUid");
        appUid.setAccessible(true);
        assertTrue((Integer) appUid.invoke(daemon) <= 1000);
        SdkHost.setAppUid(app, 10057);
        assertFalse((Integer) appUid.invoke(daemon) <= 1000);
    }

    // Set up as NetworkDetectThread leaves the daemon once its checks pass: receiver registered.
    @Test
    public void allCastRequestsReachTheDaemonsReceiver() {
        // Built without create(), so onCreate never runs; state and jdns must be set before
        // registerReceivers, or the receiver has nothing to act on.
        daemonService daemon = Robolectric.buildService(daemonService.class).get();
        daemon.state = SessionState.getInstance();
        daemon.jdns = JDNS.getInstance(daemon);
        daemonService.registerReceivers(daemon);
        // A CONNECTED mobile NetworkInfo in the networkInfo extra is enough for the receiver to
        // set serverEnabled.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", mobile));
        idle();
        assertTrue(daemon.serverEnabled);

        AllCast allCast = new AllCast(app, null);
        // With serverEnabled set, a DMR start request makes the receiver start the dlnaRender
        // service and set dlnaStarted.
        allCast.startDMRService();
        idle();
        assertEquals("com.hpplay.dlna.dlnaRender", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(daemon.dlnaStarted);

        // Publishing sets bonjourRunning and leaves message 36 on the daemon's handler, still
        // queued after the looper has been idled.
        allCast.publishService(3, "Box", "_demo._tcp", "local.", (short) 8080, (short) 0, new byte[0]);
        idle();
        assertTrue(daemon.bonjourRunning);
        assertTrue(daemon.handler.hasMessages(36));
    }

    // The key of the access point network that NetworkDetectThread saves.
    @Test
    public void aRawKeyIsStoredUnquotedAndAPassphraseQuoted() {
        daemonService daemon = Robolectric.buildService(daemonService.class).get();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A 64-digit hex key is stored as given, while the 8-character passphrase is wrapped in
        // double quotes.
        String raw = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789ABCDEF";
        assertEquals(raw, daemon.createWifiConfiguration(wifi, "HAPPY_PLAY", raw, 2).preSharedKey);
        assertEquals("\"12345678\"", daemon.createWifiConfiguration(wifi, "HAPPY_PLAY", "12345678", 2).preSharedKey);
    }

    /**
     * Sends one request line, a Host header and the blank line that ends the headers. It then
     * reads until the worker closes the connection, so a worker that keeps the socket open would
     * hang this call.
     */
    private static String request(String text) throws Exception {
        Socket socket = new Socket("127.0.0.1", 54321);
        try {
            OutputStream out = socket.getOutputStream();
            out.write((text + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0)
                reply.write(buffer, 0, read);
            // An empty result means the worker closed the connection without replying.
            return reply.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    // The worker started as onCreate starts it once the checks pass.
    @Test
    public void fileWorkerServesPlaylistsFromTheCacheDirOnly() throws Exception {
        // After create(), cacheDir names the directory the worker serves files from.
        daemonService daemon = Robolectric.buildService(daemonService.class).create().get();
        String playlist = "#EXTM3U\n#EXTINF:10,\nhttp://127.0.0.1/a.ts\n#EXT-X-ENDLIST\n";
        File local = new File(daemon.cacheDir, "local.m3u8");
        // This file sits in cacheDir's parent, so it can be reached only through a .. path
        // segment.
        File outside = new File(new File(daemon.cacheDir).getParentFile(), "outside.m3u8");
        Files.write(local.toPath(), playlist.getBytes(StandardCharsets.UTF_8));
        Files.write(outside.toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        HttpFileHandler worker = new HttpFileHandler(daemon);
        worker.start();
        try {
            String reply = request("GET /local.m3u8 HTTP/1.1");
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
            assertTrue(reply, reply.contains("Content-Type: application/vnd.apple.mpegurl\r\n"));
            // Content-Length equals the playlist's character count because the text is all ASCII,
            // so characters and bytes are the same.
            assertTrue(reply, reply.contains("Content-Length: " + playlist.length() + "\r\n"));
            assertTrue(reply, reply.endsWith("\r\n\r\n" + playlist));
            // Range bytes=8- asks for everything from byte 8 on, so the length drops by 8 and the
            // body starts at playlist.substring(8).
            reply = request("GET /local.m3u8 HTTP/1.1\r\nRange: bytes=8-");
            assertTrue(reply, reply.contains("Content-Length: " + (playlist.length() - 8) + "\r\n"));
            assertTrue(reply, reply.endsWith("\r\n\r\n" + playlist.substring(8)));
            // Refusals come back as a plain body after the headers: a path that leaves cacheDir
            // gets FileNotFoundException!!!, a .html name gets Reserved!!!, and a POST gets no
            // reply at all.
            assertTrue(request("GET /../outside.m3u8 HTTP/1.1").endsWith("\r\n\r\nFileNotFoundException!!!"));
            assertTrue(request("GET /local.html HTTP/1.1").endsWith("\r\n\r\nReserved!!!"));
            assertEquals("", request("POST /local.m3u8 HTTP/1.1"));
        } finally {
            // Stopping the worker in finally frees port 54321 and removes both files even when an
            // assertion fails.
            worker.stop();
            local.delete();
            outside.delete();
        }
    }
}
