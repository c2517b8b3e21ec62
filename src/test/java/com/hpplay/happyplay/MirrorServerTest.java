/*
 * Sets up the mirror listener and a recording AVC decoder, then acts as the sender over loopback
 * sockets. The sender asks GET /stream.xml for the screen size, POSTs /stream with the IV, and
 * sends codec data, AES-CTR video packets and an empty type 2 packet. The tests check what the
 * decoder receives, how the Mirror screen sizes its surface and how each stream ends. senderCipher
 * is a single running CTR stream, so video packets must be written in the order they were built.
 * Every socket a test opens is kept in sockets and closed in tearDown, before the server is
 * destroyed.
 */
package com.hpplay.happyplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.hpplay.player.Mirror;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Screen mirroring from behind the licence checks: mainServer's mirror listener is set up as its
 * onCreate sets it up once the native checks pass, and a sender streams to it over loopback. The
 * stream key is what the maker's native library would take from the POST /stream plist; the test
 * sets it as that library would. The device's hardware AVC decoder is Robolectric's codec shadow,
 * which records what it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorServerTest {
    /**
     * SPS and PPS are written inside the codec data, and the decoder's csd-0 and csd-1 must hold
     * them back behind start codes.
     */
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private Application app;
    private mainServer server;
    private SessionState state;
    /**
     * Filled in setUp; the same IV starts senderCipher and is sent as param2.
     */
    private final byte[] iv = new byte[16];
    /**
     * One cipher serves the whole test, so its CTR counter carries over from one video packet to
     * the next, and the listener's decrypting side must keep in step with it.
     */
    private Cipher senderCipher;
    /**
     * The shadow codec fills these from its own thread, so the test reads them with timed polls.
     */
    private final BlockingQueue<byte[]> decoded = new LinkedBlockingQueue<>();
    private final BlockingQueue<MediaFormat> configured = new LinkedBlockingQueue<>();
    private final List<Socket> sockets = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkHost.freshSingletons();
        app = RuntimeEnvironment.getApplication();
        JDNS.getInstance(app);
        state = SessionState.getInstance();
        // Built without create(), so the fields onCreate would fill are set by hand before
        // startMirrorListener.
        server = Robolectric.buildService(mainServer.class).get();
        server.sessionState = state;
        server.appContext = app;
        // What mainServer.onCreate sets up for the mirror port once the native checks pass.
        server.mirrorServerSocket = new ServerSocket(0, 100, InetAddress.getLoopbackAddress());
        server.mirrorExecutor = Executors.newCachedThreadPool();
        server.preferences = PreferenceManager.getDefaultSharedPreferences(server);
        // The host saved its mirroring resolution before the service started.
        assertTrue(new AllCast(app, null).setMirrorResolution("1920*1080"));
        server.startMirrorListener();

        // Registers a video/avc decoder that outputs to a surface, so the server finds one; the
        // refusal test clears this list again.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // The shadow copies each input buffer into decoded and each configure call's format into
        // configured.
        ShadowMediaCodec.addDecoder("OMX.test.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] bytes = new byte[in.remaining()];
                        in.get(bytes);
                        decoded.add(bytes);
                    }

                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));

        // Byte i of the key is i*7+1 and byte i of the IV is 0xf0-i, so key[0]=1 and key[15]=106,
        // while iv[0]=0xf0 and iv[15]=0xe1.
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (i * 7 + 1);
            iv[i] = (byte) (0xf0 - i);
        }
        // The native library takes the key from param1; here it is set as it would set it.
        server.aesKey = key;
        senderCipher = Cipher.getInstance("AES/CTR/NoPadding");
        senderCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    }

    @After
    public void tearDown() throws Exception {
        // Closes every sender socket before destroying the server.
        for (Socket socket : sockets)
            socket.close();
        server.onDestroy();
    }

    private Socket sender() throws Exception {
        // The 10-second read timeout makes a reply that never comes fail the test instead of
        // hanging it.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.mirrorServerSocket.getLocalPort());
        socket.setSoTimeout(10000);
        sockets.add(socket);
        return socket;
    }

    /**
     * Polls up to 200 times at 50 ms each, about 10 seconds, until the value is neither null nor
     * Boolean.FALSE, then returns it; this lets one helper wait either for an object or for a
     * condition.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    // A stream packet: the 128-byte header (little-endian size and type, the frame size of codec
    // data as floats at 56 and 60), then the payload.
    private static byte[] packet(int type, byte[] payload, int width, int height) {
        // Header and payload share one buffer: absolute puts fill the header, then moving the
        // position to 128 places the payload after it, so a 5-byte payload gives 133 bytes with 5
        // stored at offset 0.
        ByteBuffer header = ByteBuffer.allocate(128 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0, payload.length).putShort(4, (short) type);
        header.putFloat(56, width).putFloat(60, height);
        header.position(128);
        header.put(payload);
        return header.array();
    }

    private static byte[] codecData() {
        ByteArrayOutputStream avcC = new ByteArrayOutputStream();
        // Codec data in avcC layout: an 8-byte lead-in ending in the SPS length, then the SPS, a
        // 3-byte lead-in ending in the PPS length, then the PPS. It is sent as packet type 1
        // carrying a 1280x720 frame size.
        avcC.write(new byte[] {1, 0x42, (byte) 0xc0, 0x1f, (byte) 0xff, (byte) 0xe1, 0, (byte) SPS.length}, 0, 8);
        avcC.write(SPS, 0, SPS.length);
        avcC.write(new byte[] {1, 0, (byte) PPS.length}, 0, 3);
        avcC.write(PPS, 0, PPS.length);
        return packet(1, avcC.toByteArray(), 1280, 720);
    }

    // A video packet of NAL units behind 4-byte lengths, encrypted as the sender's stream goes on.
    private byte[] video(byte[]... nalUnits) {
        // Each unit needs 4 length bytes plus its own bytes, so units of 10 and 22 give 14+26=40;
        // ByteBuffer writes each length big-endian.
        ByteBuffer plain = ByteBuffer.allocate(Arrays.stream(nalUnits).mapToInt(n -> 4 + n.length).sum());
        for (byte[] nal : nalUnits)
            plain.putInt(nal.length).put(nal);
        // update rather than doFinal keeps the CTR counter running into the next packet; only the
        // payload is encrypted, and the header stays in clear.
        return packet(0, senderCipher.update(plain.array()), 0, 0);
    }

    // What the decoder must get: the same NAL units behind start codes.
    private static byte[] startCoded(byte[]... nalUnits) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nalUnits) {
            // Each 4-byte length is replaced by the start code 0 0 0 1.
            out.write(new byte[] {0, 0, 0, 1}, 0, 4);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    /**
     * The first byte is the given type and the rest follow the pattern i*31 truncated to a byte
     * (nal[9] is 279, stored as 23), so any wrong decryption shows up as a mismatch.
     */
    private static byte[] nal(int type, int length) {
        byte[] nal = new byte[length];
        nal[0] = (byte) type;
        for (int i = 1; i < length; i++)
            nal[i] = (byte) (i * 31);
        return nal;
    }

    // POST /stream: param1 the encrypted key, which the test cannot make; param2 the IV
    private void postStream(Socket sender) throws Exception {
        // Both params go out as plist data values; param2 must match the IV that senderCipher
        // started with, or the decrypted video will not match.
        NSDictionary plist = new NSDictionary();
        plist.put("param1", new byte[72]);
        plist.put("param2", iv);
        byte[] body = BinaryPropertyListWriter.writeToArray(plist);
        // Headers and body go out in two writes, so the listener has to read the body by its
        // Content-Length.
        sender.getOutputStream().write(("POST /stream HTTP/1.1\r\nContent-Type: application/x-apple-binary-plist\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n").getBytes());
        sender.getOutputStream().write(body);
    }

    // The Mirror screen that the handler starts, up to its surface; the codec data comes meanwhile.
    private Mirror showScreen(Socket sender) throws Exception {
        // The listener starts the Mirror activity on its own thread, so the test waits for the
        // started intent.
        Intent started = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Mirror.class.getName(), started.getComponent().getClassName());
        Mirror mirror = Robolectric.buildActivity(Mirror.class, started).setup().get();
        // The codec data is written while the surface does not yet exist.
        sender.getOutputStream().write(codecData());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView(mirror)).getFakeSurfaceHolder();
        // Loops over a copy so a callback that adds or removes callbacks cannot disturb the loop;
        // calling surfaceCreated does what the system would do once the surface exists.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        return mirror;
    }

    // The screen with the decoder set up on it from the codec data.
    private Mirror openScreen(Socket sender) throws Exception {
        Mirror mirror = showScreen(sender);
        // The format must carry the 1280x720 taken from the header floats, with SPS and PPS split
        // into csd-0 and csd-1 behind start codes.
        MediaFormat format = configured.poll(10, TimeUnit.SECONDS);
        assertEquals(1280, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(ByteBuffer.wrap(startCoded(SPS)), format.getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(startCoded(PPS)), format.getByteBuffer("csd-1"));
        return mirror;
    }

    private static SurfaceView surfaceView(Mirror mirror) {
        // Expects the SurfaceView to be the first child of the first child of the content view.
        ViewGroup root = (ViewGroup) ((ViewGroup) mirror.findViewById(android.R.id.content)).getChildAt(0);
        return (SurfaceView) root.getChildAt(0);
    }

    @Test
    public void aSenderMirrorsItsScreenUntilItCloses() throws Exception {
        Socket sender = sender();
        // Content-Length 0 tells the listener that the GET has no body.
        sender.getOutputStream().write("GET /stream.xml HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes());
        NSDictionary screen = (NSDictionary) PropertyListParser.parse(
                AirPlayServerTest.body(AirPlayServerTest.read(sender.getInputStream())));
        assertEquals(1920, ((NSNumber) screen.get("width")).intValue());
        assertEquals(1080, ((NSNumber) screen.get("height")).intValue());

        postStream(sender);
        Mirror mirror = openScreen(sender);
        // Packets of 37, 5 and 40 bytes: the key stream runs on across packets and block edges.
        byte[][] frames = {startCoded(nal(0x65, 33)), startCoded(nal(0x09, 1)), startCoded(nal(0x06, 10), nal(0x41, 22))};
        sender.getOutputStream().write(video(nal(0x65, 33)));
        sender.getOutputStream().write(video(nal(0x09, 1)));
        sender.getOutputStream().write(video(nal(0x06, 10), nal(0x41, 22)));
        // The empty type 2 packet adds no decoder input: exactly three frames are expected.
        sender.getOutputStream().write(packet(2, new byte[0], 0, 0));
        for (byte[] frame : frames)
            assertArrayEquals(frame, decoded.poll(10, TimeUnit.SECONDS));
        // renderedFrames changes on another thread, so it is waited for rather than read once.
        await(() -> state.renderedFrames == 3);

        // The screen fits the 1280x720 frame into its 320x470 display.
        shadowOf(Looper.getMainLooper()).idle();
        // Scaling 1280x720 to the 320-pixel width gives 320*720/1280 = 180 in height, which fits
        // inside 470.
        assertSize(320, 180, mirror);

        sender.close();
        // Closing the socket is the only end signal sent; the main looper is idled inside the wait
        // because the activity finishes on it.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return mirror.isFinishing();
        });
        assertFalse(state.playing);
        assertEquals(null, state.decoder);
        Intent status = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.hpplaysdk.happyplay.aw.SCREEN_MIRROR_STATUS".equals(i.getAction())).findFirst().get();
        assertFalse(status.getBooleanExtra("STATUS", true));
    }

    @Test
    public void theScreensBackKeyEndsTheStream() throws Exception {
        Socket sender = sender();
        postStream(sender);
        Mirror mirror = openScreen(sender);
        // The first press only shows a hint, and the second ends the screen.
        mirror.onBackPressed();
        mirror.onBackPressed();
        assertTrue(mirror.isFinishing());

        // Writing one more packet and reading -1 shows that the server has closed this sender's
        // connection.
        sender.getOutputStream().write(packet(2, new byte[0], 0, 0));
        assertEquals(-1, sender.getInputStream().read());
        await(() -> state.decoder == null);
    }

    @Test
    public void aSecondSendersStreamTakesTheScreenOver() throws Exception {
        Socket first = sender();
        postStream(first);
        openScreen(first);

        Socket second = sender();
        postStream(second);
        second.getOutputStream().write(codecData());
        // The second stream closes the first sender's connection and configures the decoder again
        // without starting another Mirror activity.
        assertEquals(-1, first.getInputStream().read());
        assertTrue(configured.poll(10, TimeUnit.SECONDS) != null);
        assertTrue(state.playing);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherRequestsAndAStreamWithoutHardwareDecoderAreRefused() throws Exception {
        // FairPlay's setup is the native library's work.
        Socket sender = sender();
        // Content-Length 2 covers the body ab, so the whole request arrives before the 400 reply.
        sender.getOutputStream().write("POST /fp-setup HTTP/1.1\r\nContent-Length: 2\r\n\r\nab".getBytes());
        assertTrue(AirPlayServerTest.text(AirPlayServerTest.read(sender.getInputStream()))
                .startsWith("HTTP/1.1 400 Bad Request"));

        // With no codec registered, the stream is refused only after the screen appears: the
        // connection closes and playing turns false.
        ShadowMediaCodecList.reset();
        postStream(sender);
        showScreen(sender);
        assertEquals(-1, sender.getInputStream().read());
        await(() -> !state.playing);
    }

    @Test
    public void theScreenFitsStretchesOrKeepsTheFrameAndTakesSizeAdjustments() throws Exception {
        // The state is set directly, as a running stream would leave it, so the screen can be
        // tested without a sender.
        state.playing = true;
        state.outWidth = 1280;
        state.outHeight = 720;
        Mirror mirror = Robolectric.buildActivity(Mirror.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(320, 180, mirror);

        AllCast allCast = new AllCast(app, new AirPlayServerTest.Player());
        // Mode 3 stretches the surface to the full 320x470, and mode 2 keeps the frame's own
        // 1280x720.
        allCast.setMirrorDisplayMode(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(320, 470, mirror);
        allCast.setMirrorDisplayMode(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(1280, 720, mirror);

        // The size-adjust broadcast replaces the mode's size with the given 200x100.
        Intent adjust = new Intent("com.hpplaysdk.happyplay.MIRROR_SIZE_ADJUST").putExtra("WIDTH", 200).putExtra("HEIGHT", 100);
        app.sendBroadcast(adjust);
        shadowOf(Looper.getMainLooper()).idle();
        assertSize(200, 100, mirror);

        // One back press only shows the hint; the stream goes on.
        mirror.onBackPressed();
        assertTrue(state.playing);
        assertFalse(mirror.isFinishing());
    }

    private static void assertSize(int width, int height, Mirror mirror) {
        assertEquals(width, surfaceView(mirror).getLayoutParams().width);
        assertEquals(height, surfaceView(mirror).getLayoutParams().height);
    }

    @Test
    public void decryptDataKeepsItsOffsets() throws Exception {
        // aesIv must be set before initCipher, and it is zero to match the reference cipher built
        // below.
        server.aesIv = new byte[16];
        server.initCipher();
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(server.aesKey, "AES"), new IvParameterSpec(new byte[16]));
        byte[] plain = nal(0x65, 50);
        byte[] encrypted = cipher.doFinal(plain);

        // The 50 encrypted bytes sit at offset 3 of a 60-byte input.
        byte[] input = new byte[60];
        System.arraycopy(encrypted, 0, input, 3, 50);
        byte[] output = new byte[60];
        // The first call decrypts input 3..23 into output 7..27, and the second decrypts input
        // 24..52 into output 28..56. Since 21+29=50, the key stream continues across the two
        // calls, so output 7..56 must equal the plaintext.
        assertEquals(21, mainServer.decryptData(server, input, 3, 21, output, 7));
        assertEquals(29, mainServer.decryptData(server, input, 24, 29, output, 28));
        assertArrayEquals(plain, Arrays.copyOfRange(output, 7, 57));
    }
}
