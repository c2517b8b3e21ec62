/*
 * Exercises the AirPlay HTTP server in-process. setUp wires a mainServer service with a session
 * state, a temporary data directory, a loopback server socket and a listener thread, and each test
 * connects as a sender and writes HTTP requests by hand. Replies are read one message at a time.
 * The Player stub queues each call the server makes to the host player, so a test can wait for the
 * next one. The tests cover play with text and binary plist bodies, scrub, rate, playback info,
 * stop, photos, digest and screen-code authorization, slideshows, malformed input and HLS playlist
 * rewriting.
 */
package com.hpplay.happyplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.player.Photo;
import com.hpplay.player.PhotoTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The AirPlay server from behind its licence checks: mainServer is set up as its onCreate sets it
 * up once the native checks pass, and a sender talks HTTP to it over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayServerTest {
    private Application app;
    private mainServer server;
    private Player player;
    private File dataDir;
    /**
     * Every socket a test opens, closed in tearDown before the server is destroyed.
     */
    private final List<Socket> sockets = new ArrayList<>();

    /** The host app's player: records each call; a stop is reported back as the host does. */
    static final class Player implements iControl {
        /**
         * A blocking queue, so a test can wait through next() for a call made on the server's
         * request threads.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        volatile OnAirPlayEventListener listener;

        public void setVideoUrl(String sid, String url, float start, String protocol, String client,
                OnAirPlayEventListener l) {
            listener = l;
            calls.add("setVideoUrl " + sid + " " + url + " " + start + " " + protocol);
        }
        public void play(String sid) { calls.add("play " + sid); }
        public void pause(String sid) { calls.add("pause " + sid); }
        public void stop(String sid) {
            // Reporting the stop back mirrors the host player. When a second video is played, the
            // test therefore sees this stop before the new setVideoUrl.
            calls.add("stop " + sid);
            if (listener != null)
                listener.OnPostEvent(sid, "stopped", "ended");
        }
        public void seekTo(String sid, int ms) { calls.add("seekTo " + sid + " " + ms); }
        /**
         * Fixed player values: a duration of 100000 ms, a position of 12500 ms, and always
         * playing.
         */
        public int getDuration(String sid) { return 100000; }
        public int getCurrentPosition(String sid) { return 12500; }
        public boolean isPlaying(String sid) { return true; }
        public void setVolume(String sid, int volume) { }
        public void setMute(String sid, boolean mute) { }
        public void onPhotoDisplay(String sid, String path, String client) { calls.add("onPhotoDisplay " + path); }
        public void onPhotoDispose() { }
        public void onScreenCodeShow(String code, int ms) { calls.add("onScreenCodeShow " + code); }
        public void onScreenCodeDispose(String code) { calls.add("onScreenCodeDispose " + code); }

        String next() throws InterruptedException {
            // Waits up to ten seconds and returns null on timeout, so a missing call fails the
            // comparing assert instead of hanging.
            return calls.poll(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Starts from fresh singletons so that settings made by one test, such as a password, do
        // not carry over to the next.
        SdkHost.freshSingletons();
        app = RuntimeEnvironment.getApplication();
        JDNS.getInstance(app);
        player = new Player();
        new AllCast(app, player);
        SessionState state = SessionState.getInstance();
        dataDir = Files.createTempDirectory("airplay").toFile();
        state.dataDir = dataDir.getPath();
        state.fileServerPort = 54321;

        // What mainServer.onCreate sets up once the native licence checks (getFun1, getFun3) pass.
        server = Robolectric.buildService(mainServer.class).get();
        server.sessionState = state;
        server.jdns = JDNS.getInstance();
        server.networkInfo = NetworkStatus.getInstance(server);
        server.preferences = PreferenceManager.getDefaultSharedPreferences(server);
        server.appContext = app;
        Field cachePath = mainServer.class.getDeclaredField("cachePath");
        cachePath.setAccessible(true);
        cachePath.set(server, server.getCacheDir().getAbsolutePath());
        server.plistResponder = new PlistResponder();
        // Binds an ephemeral loopback port with a backlog of 100; senders connect to whatever port
        // it got.
        server.airplayServerSocket = new ServerSocket(0, 100, InetAddress.getLoopbackAddress());
        server.airplayExecutor = Executors.newCachedThreadPool();
        // The listener thread serves connections on that socket. It is started only after every
        // field above has been set.
        new AirPlayListenerThread(server).start();
    }

    @After
    public void tearDown() throws Exception {
        for (Socket socket : sockets)
            socket.close();
        // Then the temporary data directory is emptied: first the files inside each of its
        // subdirectories, then the cache directory, then the directory itself.
        server.onDestroy();
        for (File file : dataDir.listFiles())
            for (File cached : file.listFiles())
                cached.delete();
        new File(dataDir, "cache").delete();
        dataDir.delete();
    }

    private Socket connect(int port) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A ten-second read timeout turns a missing reply into a failed test instead of a hang.
        socket.setSoTimeout(10000);
        sockets.add(socket);
        return socket;
    }

    private Socket sender() throws Exception {
        return connect(server.airplayServerSocket.getLocalPort());
    }

    // One HTTP message: its head and, after a blank line, Content-Length bytes of body.
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time so that nothing past the blank line is taken from the stream.
        // ISO-8859-1 maps each byte to one character, so the text matches the bytes exactly.
        while (!out.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0)
                throw new AssertionError("closed after " + out);
            out.write(b);
        }
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(out.toString("ISO-8859-1"));
        // With no Content-Length header the body is taken as empty. The header name must match
        // with exactly this case.
        int remaining = length.find() ? Integer.parseInt(length.group(1)) : 0;
        byte[] body = new byte[remaining];
        // A single read may return fewer bytes than asked, so the loop continues until the
        // declared length is in.
        for (int n = 0; n < remaining; )
            n += in.read(body, n, remaining - n);
        out.write(body);
        return out.toByteArray();
    }

    static String text(byte[] message) {
        return new String(message, StandardCharsets.ISO_8859_1);
    }

    static byte[] body(byte[] message) {
        int start = text(message).indexOf("\r\n\r\n") + 4;
        byte[] body = new byte[message.length - start];
        System.arraycopy(message, start, body, 0, body.length);
        return body;
    }

    private static String request(Socket socket, String head, String session, byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every request gets the session header and a Content-Length, 0 for an empty body, so the
        // server knows where the body ends.
        out.write((head + "X-Apple-Session-ID: " + session + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        socket.getOutputStream().write(out.toByteArray());
        return text(read(socket.getInputStream()));
    }

    private static String request(Socket socket, String head, String session) throws Exception {
        return request(socket, head, session, new byte[0]);
    }

    private static String playText(Socket socket, String session, String url, String extraHeaders) throws Exception {
        // A text/parameters body has one Name: value line per parameter: here the URL, and a start
        // position of 0.25 that the player receives unchanged.
        return request(socket, "POST /play HTTP/1.1\r\nContent-Type: text/parameters\r\n" + extraHeaders, session,
                ("Content-Location: " + url + "\nStart-Position: 0.25\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] plist(Object... keysAndValues) throws Exception {
        NSDictionary dict = new NSDictionary();
        // Arguments alternate key, then value. An odd count throws on the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return BinaryPropertyListWriter.writeToArray(dict);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex of the MD5 digest, two digits per byte, as digest authentication expects.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // The Authorization header a sender computes from the server's challenge (RFC 2617, no qop).
    private static String authorization(String challenge, String password) throws Exception {
        Matcher nonce = Pattern.compile("nonce=\"([^\"]+)\"").matcher(challenge);
        assertTrue(challenge, challenge.startsWith("HTTP/1.1 401") && challenge.contains("Digest realm=\"AirPlay\"")
                && nonce.find());
        // response = MD5(HA1:nonce:HA2). HA1 = MD5(user:realm:password), with user and realm both
        // AirPlay, and HA2 = MD5(method:uri), here POST:/play.
        String response = md5(md5("AirPlay:AirPlay:" + password) + ":" + nonce.group(1) + ":" + md5("POST:/play"));
        return "Authorization: Digest username=\"AirPlay\", realm=\"AirPlay\", nonce=\"" + nonce.group(1)
                + "\", uri=\"/play\", response=\"" + response + "\"\r\n";
    }

    @Test
    public void playWithTextAndBinaryPlistBodiesReachesThePlayer() throws Exception {
        // A first play answers 200 and reaches the player with the session id, the URL, start
        // position 0.25 and protocol AIRPLAY.
        assertTrue(playText(sender(), "s-1", "http://127.0.0.1:1/a.mp4", "").startsWith("HTTP/1.1 200 OK"));
        assertEquals("setVideoUrl s-1 http://127.0.0.1:1/a.mp4 0.25 AIRPLAY", player.next());

        // A second sender's video stops the one playing, by its own session id.
        String reply = request(sender(), "POST /play HTTP/1.1\r\nContent-Type: application/x-apple-binary-plist\r\n",
                "s-2", plist("Content-Location", "http://127.0.0.1:1/b.mp4", "Start-Position", 0.5));
        assertTrue(reply.startsWith("HTTP/1.1 200 OK"));
        // The server stops s-1 before it sets up s-2, and the stub reports that stop back as the
        // host would.
        assertEquals("stop s-1", player.next());
        assertEquals("setVideoUrl s-2 http://127.0.0.1:1/b.mp4 0.5 AIRPLAY", player.next());
    }

    @Test
    public void scrubRatePlaybackInfoAndStopReachThePlayer() throws Exception {
        Socket sender = sender();
        playText(sender, "s-1", "http://127.0.0.1:1/a.mp4", "");
        player.next();

        // position=12.5 seconds becomes seekTo 12500 ms.
        assertTrue(request(sender, "POST /scrub?position=12.5 HTTP/1.1\r\n", "s-1").startsWith("HTTP/1.1 200 OK"));
        assertEquals("seekTo s-1 12500", player.next());
        // GET /scrub answers in text form from the stub's values: 100 seconds of duration, and a
        // position the test expects as 12 from the stub's 12500 ms.
        assertTrue(request(sender, "GET /scrub HTTP/1.1\r\n", "s-1").endsWith("duration: 100.000000\nposition: 12.000000"));

        // Written without a Content-Length. The reply body is a plist, parsed from the bytes after
        // the head.
        sender.getOutputStream().write("GET /playback-info HTTP/1.1\r\nX-Apple-Session-ID: s-1\r\n\r\n".getBytes());
        NSDictionary info = (NSDictionary) PropertyListParser.parse(body(read(sender.getInputStream())));
        assertEquals(100, ((com.dd.plist.NSNumber) info.get("duration")).intValue());
        assertEquals(12, ((com.dd.plist.NSNumber) info.get("position")).intValue());
        assertEquals(1, ((com.dd.plist.NSNumber) info.get("rate")).intValue());

        // A rate of 0 pauses the player and a rate of 1 plays it.
        request(sender, "POST /rate?value=0.000000 HTTP/1.1\r\n", "s-1");
        assertEquals("pause s-1", player.next());
        request(sender, "POST /rate?value=1.000000 HTTP/1.1\r\n", "s-1");
        assertEquals("play s-1", player.next());
        assertTrue(request(sender, "POST /stop HTTP/1.1\r\n", "s-1").startsWith("HTTP/1.1 200 OK"));
        assertEquals("stop s-1", player.next());
    }

    @Test
    public void putPhotoSavesTheImageAndThePhotoScreenShowsIt() throws Exception {
        byte[] image = PhotoTest.png(2000, 1500);
        // Makes sure the upload is larger than 2048 bytes.
        assertTrue(image.length > 2048);
        String reply = request(sender(), "PUT /photo HTTP/1.1\r\nX-Apple-AssetKey: k1\r\nX-Apple-AssetAction: displayCached\r\n",
                "s-p", image);
        assertTrue(reply.startsWith("HTTP/1.1 200 OK"));
        // The image is saved byte for byte in the data directory's cache folder, named by the
        // asset key plus .jpg.
        File saved = new File(dataDir, "cache/k1.jpg");
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(Photo.class.getName(), shown.getComponent().getClassName());
        // The photo screen is started with the C_IMAGE action and the sender's session id.
        assertEquals("com.hpplaysdk.photo.C_IMAGE", shown.getAction());
        assertEquals("s-p", shown.getStringExtra("SESSIONID"));
        Photo photo = Robolectric.buildActivity(Photo.class, shown).setup().get();
        // The 2000-pixel-wide image is expected to be shown 1000 pixels wide.
        assertEquals(1000, PhotoTest.shown(photo).getWidth());
    }

    @Test
    public void digestAuthWithAPasswordRefusesAWrongOneAndAcceptsTheRightOne() throws Exception {
        new AllCast(app, player).setAirPlayPassword("4321");
        Socket sender = sender();
        String device = "X-Apple-Device-ID: 0x1\r\n";
        // Without an Authorization header the first reply is a challenge. Each refused attempt
        // returns a new challenge, whose nonce the next attempt must use.
        String challenge = playText(sender, "s-1", "http://127.0.0.1:1/a.mp4", device);
        challenge = playText(sender, "s-1", "http://127.0.0.1:1/a.mp4", device + authorization(challenge, "1111"));
        // a header that ends in an unquoted parameter is refused with a new challenge as well
        challenge = playText(sender, "s-1", "http://127.0.0.1:1/a.mp4",
                device + authorization(challenge, "4321").replace("\"\r\n", "\", algorithm=MD5\r\n"));
        // None of the refused attempts reached the player.
        assertTrue(player.calls.isEmpty());
        String reply = playText(sender, "s-1", "http://127.0.0.1:1/a.mp4", device + authorization(challenge, "4321"));
        assertTrue(reply.startsWith("HTTP/1.1 200 OK"));
        assertEquals("setVideoUrl s-1 http://127.0.0.1:1/a.mp4 0.25 AIRPLAY", player.next());
    }

    @Test
    public void theScreenCodeIsShownOnTheHostAndAccepted() throws Exception {
        new AllCast(app, player).setScreenCodeAuthorizedMode(true);
        Socket sender = sender();
        String challenge = playText(sender, "s-1", "http://127.0.0.1:1/a.mp4", "");
        // In screen-code mode the server shows a four-digit code through the host player, and the
        // sender uses that code as the digest password.
        String code = player.next().substring("onScreenCodeShow ".length());
        assertTrue(code.matches("\\d{4}"));
        String reply = playText(sender, "s-1", "http://127.0.0.1:1/a.mp4", authorization(challenge, code));
        assertTrue(reply.startsWith("HTTP/1.1 200 OK"));
        // Accepting the code disposes of it on the host before the video is started.
        assertEquals("onScreenCodeDispose " + code, player.next());
        assertEquals("setVideoUrl s-1 http://127.0.0.1:1/a.mp4 0.25 AIRPLAY", player.next());
    }

    @Test
    public void aSlideshowAsksTheSenderForAssetsUntilItIsStopped() throws Exception {
        // POST /reverse, which hands the server these two sockets, answers with the native
        // library's text (getFun25); the test begins after it, with the sockets in place.
        ServerSocket reverse = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        Socket slides = connect(reverse.getLocalPort());
        // The server end of the slide socket goes first in connections, followed by two null
        // entries, and the server end of the event socket becomes defaultEventSocket. The test
        // reads asset requests from slides and event messages from events.
        server.connections.add(reverse.accept());
        server.connections.add(null);
        server.connections.add(null);
        Socket events = connect(reverse.getLocalPort());
        server.defaultEventSocket = reverse.accept();
        reverse.close();

        Socket sender = sender();
        sender.getOutputStream().write("GET /slideshow-features HTTP/1.1\r\nX-Apple-Session-ID: s-1\r\n\r\n".getBytes());
        NSDictionary features = (NSDictionary) PropertyListParser.parse(body(read(sender.getInputStream())));
        // themes[0].transitions[1] is expected to be the Cube transition, with four directions.
        NSDictionary cube = (NSDictionary) ((NSArray) ((NSDictionary) ((NSArray) features.get("themes"))
                .objectAtIndex(0)).get("transitions")).objectAtIndex(1);
        assertEquals("Cube", cube.get("key").toString());
        assertEquals("[up, down, left, right]", java.util.Arrays.toString(((NSArray) cube.get("directions")).getArray()));

        NSDictionary settings = new NSDictionary();
        settings.put("slideDuration", 1);
        settings.put("theme", "Classic");
        // Starting the slideshow with a one-second slide duration is expected to send an event
        // naming asset 1 as the last asset. A request for asset 1 then follows on the slide
        // socket.
        String reply = request(sender, "PUT /slideshows/1 HTTP/1.1\r\n", "s-1", plist("state", "playing", "settings", settings));
        assertTrue(reply.startsWith("HTTP/1.1 200 OK"));
        assertTrue(text(read(events.getInputStream())).contains("<string>slideshow</string>\n<key>lastAssetID</key>\n<integer>1</integer>"));
        assertTrue(text(read(slides.getInputStream())).startsWith("GET /slideshows/1/assets/1 HTTP/1.1\r\n"));
        // The next request comes after the slide duration (the emulated clock's).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(read(slides.getInputStream())).startsWith("GET /slideshows/1/assets/1 HTTP/1.1\r\n"));

        request(sender, "PUT /slideshows/1 HTTP/1.1\r\n", "s-1", plist("state", "stopped"));
        assertTrue(text(read(events.getInputStream())).contains("<string>stopped</string>"));
        // The reply to this request shows the stop has been processed before the broadcasts are
        // checked.
        request(sender, "GET /scrub HTTP/1.1\r\n", "s-1"); // answered once the stop is done
        boolean stopSlider = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            stopSlider |= "com.hpplaysdk.photo.STOP_SLIDER".equals(intent.getAction());
        assertTrue(stopSlider);
    }

    @Test
    public void malformedRequestsGetTheirAnswerAndPlayNothing() throws Exception {
        Socket sender = sender();
        // A slideshow body that is not a plist gets 400 Bad Request.
        assertTrue(request(sender, "PUT /slideshows/1 HTTP/1.1\r\n", "s-1", "no plist".getBytes())
                .startsWith("HTTP/1.1 400 Bad Request"));

        playText(sender, "s-1", "http://127.0.0.1:1/a.mp4", "");
        player.next();
        // A play body without a URL does not replay the previous one.
        String reply = request(sender, "POST /play HTTP/1.1\r\nContent-Type: application/x-apple-binary-plist\r\n",
                "s-1", plist("Start-Position", 0.5));
        assertTrue(reply.startsWith("HTTP/1.1 200 OK"));
        // next() already took the earlier call, so an empty queue means this play reached nothing.
        assertTrue(player.calls.isEmpty());

        // A photo whose declared length is negative or no number is refused.
        for (String length : new String[] {"-5", "12x"}) {
            Socket photo = sender();
            photo.getOutputStream().write(("PUT /photo HTTP/1.1\r\nX-Apple-Session-ID: s-3\r\nContent-Length: " + length
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Each connection sends only a head with the bad Content-Length. The server must
            // answer 400 without waiting for a body.
            assertTrue(length, text(read(photo.getInputStream())).startsWith("HTTP/1.1 400 Bad Request"));
        }
    }

    @Test
    public void anHlsPlaylistFromTheSenderIsRewrittenForTheLocalFileWorker() throws Exception {
        // A playlist with a relative segment, a segment given as an absolute path, and one given
        // as a full URL.
        byte[] playlist = ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\n/abs/seg2.ts\n"
                + "#EXTINF:10,\nhttps://cdn.test/seg3.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.ISO_8859_1);
        HttpServer media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/hls/index.m3u8", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(playlist);
            exchange.close();
        });
        media.start();
        try {
            String root = "http://127.0.0.1:" + media.getAddress().getPort();
            playText(sender(), "s-1", root + "/hls/index.m3u8", "");
            assertEquals("setVideoUrl s-1 http://127.0.0.1:54321/local.m3u8 0.25 AIRPLAY", player.next());
            String local = new String(Files.readAllBytes(new File(server.getCacheDir(), "local.m3u8").toPath()),
                    StandardCharsets.ISO_8859_1);
            // seg1.ts resolves against the playlist's directory and /abs/seg2.ts against the
            // server root, while the https URL is kept. Each line ends in CRLF.
            assertTrue(local, local.contains(root + "/hls/seg1.ts\r\n") && local.contains(root + "/abs/seg2.ts\r\n")
                    && local.contains("\nhttps://cdn.test/seg3.ts\r\n"));
        } finally {
            media.stop(0);
        }
    }
}
