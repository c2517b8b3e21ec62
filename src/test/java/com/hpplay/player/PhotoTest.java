/*
 * Robolectric tests of the Photo activity. Each test starts the activity with an intent that
 * carries the image's source, type, session and sender. It waits, through shown(), until a
 * background load puts a bitmap into the activity's imageView, then checks the size and the side
 * effects. Test images come from png() and reach the activity either as a temp file (AIRPLAY) or
 * from a loopback HTTP server (DLNA). The tests cover scaling, the back-key report broadcast, and
 * how a STOP_SLIDER broadcast ends the activity: at once for AIRPLAY, after a delay for DLNA.
 */
package com.hpplay.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.hpplay.happyplay.SessionState;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Encodes a blank RGB image of the given size as PNG bytes; only the dimensions matter to the
     * tests.
     */
    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // Idles the main looper until the load thread's bitmap is on screen.
    public static Bitmap shown(Photo photo) throws Exception {
        // The load finishes on another thread, so each round idles the main looper to run what it
        // posted, then sleeps 50 ms; this gives up after about 5 s. The null check covers the view
        // not yet existing, and the cast assumes the view holds a BitmapDrawable.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (photo.imageView != null && photo.imageView.getDrawable() != null)
                return ((BitmapDrawable) photo.imageView.getDrawable()).getBitmap();
            Thread.sleep(50);
        }
        throw new AssertionError("no image shown");
    }

    /**
     * Session "s1" and sender "Phone" are the same in every test; only the action, type and source
     * vary.
     */
    private static Intent image(String action, String type, String source) {
        return new Intent(action).putExtra("IMAGE", source).putExtra("TYPE", type)
                .putExtra("SESSIONID", "s1").putExtra("SOURCE", "Phone");
    }

    @Test
    public void showsAnAirPlayFileScaledToTheScreenAndReportsTheBackKey() throws Exception {
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), png(2400, 1080));
        Photo photo = Robolectric.buildActivity(Photo.class,
                image("com.hpplaysdk.photo.C_IMAGE", "AIRPLAY", file.getPath())).setup().get();
        Bitmap bitmap = shown(photo);
        // 1200 by 540 is exactly half of 2400 by 1080 on both axes, so the check also shows that
        // the aspect ratio is kept.
        assertEquals(1200, bitmap.getWidth());
        assertEquals(540, bitmap.getHeight());
        // SessionState is a process-wide singleton, so this reads the state the activity set when
        // it showed the image.
        assertTrue(SessionState.getInstance().ready && SessionState.getInstance().connected);

        // The test expects the back key to produce the first broadcast, and so reads index 0; the
        // report carries status "stopped" and echoes the session id from the start intent.
        photo.onBackPressed();
        Application app = RuntimeEnvironment.getApplication();
        Intent report = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER", report.getAction());
        assertEquals("stopped", report.getStringExtra("STATUS"));
        assertEquals("s1", report.getStringExtra("SESSIONID"));
        assertTrue(photo.isFinishing());
        file.delete();
    }

    @Test
    public void aStopWithoutATypeKeepsTheShownType() throws Exception {
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), png(64, 48));
        Photo photo = Robolectric.buildActivity(Photo.class,
                image("com.hpplaysdk.photo.C_IMAGE", "AIRPLAY", file.getPath())).setup().get();
        shown(photo);
        // The stop carries a session id but no TYPE, yet the activity finishes after a single
        // idle, with no delay. So it went by the AIRPLAY type it was shown, not the delayed DLNA
        // path.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.hpplaysdk.photo.STOP_SLIDER").putExtra("SESSIONID", "s1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.isFinishing());
        file.delete();
    }

    @Test
    public void showsADlnaUrlAndEndsTheSlideshowAfterItsDelay() throws Exception {
        byte[] body = png(640, 480);
        // Port 0 makes the OS pick a free loopback port, and a backlog of 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            // The exact Content-Length is sent, so the client reads the body to its end and then
            // the exchange closes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The port the server was actually given is read back here.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
            Photo photo = Robolectric.buildActivity(Photo.class,
                    image("com.hpplaysdk.photo.C_IMAGE", "DLNA", url)).setup().get();
            assertEquals(640, shown(photo).getWidth());

            // This stop has no extras at all, so only the DLNA type already shown can decide how
            // the activity ends.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.hpplaysdk.photo.STOP_SLIDER"));
            // Still open after 3 s of looper time but finishing after 4 s, so the DLNA end delay
            // lies between 3 and 4 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(!photo.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(photo.isFinishing());
        } finally {
            // stop(0) closes at once; because it sits in finally, the server is stopped even when
            // an assertion fails.
            server.stop(0);
        }
    }
}
