/*
 * Runs the renderer service in-process and talks to it as a control point would, over real
 * loopback and multicast sockets. An SSDP search finds the description, SOAP posts drive
 * AVTransport and RenderingControl, and a raw-socket SUBSCRIBE receives GENA notifications on a
 * local HTTP server. The Player stub records each call the renderer makes, and its saved listener
 * lets a test post player events back. Each test gets a fresh SessionState and a newly found base
 * URL. The last few tests exercise the tag parser and the app.net scheduler, multicast receivers
 * and async HTTP client directly.
 */
package com.hpplay.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.hpplay.happyplay.AllCast;
import com.hpplay.happyplay.OnAirPlayEventListener;
import com.hpplay.happyplay.SessionState;
import com.hpplay.happyplay.iControl;
import com.hpplay.player.Photo;
import com.sun.net.httpserver.HttpServer;

import app.net.AsyncHttpClient;
import app.net.DelayComparator;
import app.net.DelayedTask;
import app.net.HtmlTag;
import app.net.HttpMessage;
import app.net.MulticastGroupManager;
import app.net.MulticastReceiver;
import app.net.TaskScheduler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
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
import org.robolectric.android.controller.ServiceController;

/**
 * The renderer as the daemon starts it: the dlnaRender service under Robolectric with a host player
 * that records its calls, driven over SSDP, HTTP, SOAP and GENA on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaRenderTest {
    /**
     * Service type URNs. soap() puts them in the SOAPAction header and in the action element's
     * xmlns.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * Records player calls as strings in call order, so tests can compare the whole sequence or
     * its last entry. Its getters report zero and not playing.
     */
    static class Player implements iControl {
        final List<String> calls = new ArrayList<String>();
        OnAirPlayEventListener listener;

        public void setVideoUrl(String sessionId, String url, float startPosition, String protocol, String clientName,
                OnAirPlayEventListener listener) {
            // Kept so a test can post player events through the listener the renderer passes in,
            // as the host would.
            this.listener = listener;
            calls.add("setVideoUrl " + url + " " + protocol);
        }
        public void play(String sessionId) { calls.add("play"); }
        public void pause(String sessionId) { calls.add("pause"); }
        public void stop(String sessionId) { calls.add("stop"); }
        public void seekTo(String sessionId, int positionMs) { calls.add("seekTo " + positionMs); }
        public int getDuration(String sessionId) { return 0; }
        public int getCurrentPosition(String sessionId) { return 0; }
        public boolean isPlaying(String sessionId) { return false; }
        public void setVolume(String sessionId, int volume) { calls.add("setVolume " + volume); }
        public void setMute(String sessionId, boolean mute) { calls.add("setMute " + mute); }
        public void onPhotoDisplay(String sessionId, String path, String clientName) { calls.add("onPhotoDisplay " + path); }
        public void onPhotoDispose() { calls.add("onPhotoDispose"); }
        public void onScreenCodeShow(String code, int timeoutMs) { }
        public void onScreenCodeDispose(String code) { }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Player player = new Player();
    private ServiceController<dlnaRender> service;
    private String base;

    @Before
    public void start() throws Exception {
        // Clears the SessionState singleton through reflection so that no state, such as the
        // verified flag or the title, carries over from an earlier test.
        Field instance = SessionState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Hands the recording player to a new AllCast before the renderer is created.
        new AllCast(app, player);
        service = startRenderer();
        // The search reply's LOCATION ends in /ddd.xml. Trimming it leaves the scheme, host and
        // port that every description, control and event URL below is built on.
        base = search().replace("/ddd.xml", "");
    }

    @After
    public void stop() throws Exception {
        // Skipped when a test stopped the renderer and never got it started again.
        if (service != null)
            stopRenderer();
    }

    private ServiceController<dlnaRender> startRenderer() throws Exception {
        // create() only runs onCreate, and the renderer comes up in the background. The loop polls
        // the verified flag every 50 ms for at most 100 rounds, about five seconds, and the assert
        // fails the test if the flag never turns true.
        ServiceController<dlnaRender> started = Robolectric.buildService(dlnaRender.class).create();
        for (int i = 0; i < 100 && !SessionState.getInstance().verified; i++)
            Thread.sleep(50);
        assertTrue(SessionState.getInstance().verified);
        return started;
    }

    private void stopRenderer() throws Exception {
        service.destroy();
        service = null;
        // Waits up to about five seconds for verified to drop, so a following check or restart
        // sees the renderer fully down. Unlike start, a timeout here is not treated as an error.
        for (int i = 0; i < 100 && SessionState.getInstance().verified; i++)
            Thread.sleep(50);
    }

    /** Multicasts an M-SEARCH for MediaRenderer:1 and returns the LOCATION of the reply. */
    private static String search() throws Exception {
        // The M-SEARCH goes to the SSDP group address and port, and the reply comes back to this
        // socket's ephemeral port. The five-second timeout makes receive throw instead of blocking
        // when no renderer answers.
        DatagramSocket sock = new DatagramSocket();
        sock.setSoTimeout(5000);
        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes();
        sock.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
        // Replies longer than 2048 bytes are cut to the buffer.
        DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
        sock.receive(reply);
        sock.close();
        String text = new String(reply.getData(), 0, reply.getLength());
        assertTrue(text, text.startsWith("HTTP/1.1 200 OK") && text.contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1"));
        // With case-insensitive, DOTALL matching, the whole reply is replaced by the first
        // non-space token after LOCATION:, for example a URL ending in /ddd.xml. A reply without
        // that header comes back unchanged.
        return text.replaceAll("(?si).*LOCATION: (\\S+).*", "$1");
    }

    private static String read(InputStream in) throws java.io.IOException {
        // Reads until the stream reports its end, then decodes all bytes as UTF-8 in one go, so a
        // multibyte character split across reads stays whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static String value(String xml, String name) {
        // Returns the text of the first element with exactly this tag, matched non-greedily and
        // across lines, or null if there is none. Entities in the text are not decoded.
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String xml) {
        // Ampersands are replaced first. Doing it later would turn the &lt;, &gt; and &quot; just
        // produced into &amp;lt; and the like.
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Posts a SOAP action to a service's control URL; returns the response text. */
    private String soap(String service, String type, String action, String args) throws Exception {
        // For example base plus /AVTransport/control, which matches the controlURL the description
        // advertises.
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + service + "/control").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        conn.setRequestProperty("SOAPAction", "\"" + type + "#" + action + "\"");
        conn.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + type + "\">" + args + "</u:" + action
                + "></s:Body></s:Envelope>").getBytes("UTF-8"));
        // Returns the status code, a space, then the body. For codes of 400 and up,
        // HttpURLConnection throws from getInputStream, so the error stream is read instead; SOAP
        // faults come back that way with a 500.
        return conn.getResponseCode() + " " + read(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream());
    }

    private String setUri(String uri, String title, String upnpClass) throws Exception {
        // The title and class go into the DIDL raw, while the URI is escaped. The whole DIDL is
        // then escaped again to sit as text in CurrentURIMetaData, so the title is reached only
        // after two rounds of XML decoding. For the title Tom &#38; Jerry, the first round leaves
        // &#38; in the DIDL and the DIDL parse turns it into &.
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + title + "</dc:title><upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + escape(uri) + "</res></item></DIDL-Lite>";
        return soap("AVTransport", AVT, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + escape(uri)
                + "</CurrentURI><CurrentURIMetaData>" + escape(didl) + "</CurrentURIMetaData>");
    }

    private String transportState() throws Exception {
        // Returns null when the response has no CurrentTransportState, as with a fault.
        return value(soap("AVTransport", AVT, "GetTransportInfo", "<InstanceID>0</InstanceID>"), "CurrentTransportState");
    }

    @Test
    public void searchFindsTheDescriptionAndStopTakesTheRendererDown() throws Exception {
        String description = read(new URL(base + "/ddd.xml").openStream());
        assertTrue(description, description.contains("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"));
        assertTrue(description, description.contains("<controlURL>/AVTransport/control</controlURL>"));
        String scpd = read(new URL(base + "/AVTransport/scpd.xml").openStream());
        assertTrue(scpd, scpd.contains("<name>GetPositionInfo</name>") && scpd.contains("<name>SetAVTransportURI</name>"));
        // A second AllCast on the same player is expected to report the renderer running now and
        // not running once it is stopped.
        assertTrue(new AllCast(app, player).isDMRRuning());

        stopRenderer();
        assertTrue(!new AllCast(app, player).isDMRRuning());
        try {
            // Once stopped, the renderer's HTTP server must refuse connections, so this open
            // throws an IOException, which the catch accepts.
            new URL(base + "/ddd.xml").openStream();
            fail("still serving");
        } catch (java.io.IOException expected) {
        }
        // a restart keeps the UDN and the port
        service = startRenderer();
        // The restarted renderer is expected to answer the search at the same base URL and to
        // describe itself with the same UDN as before.
        assertEquals(base, search().replace("/ddd.xml", ""));
        assertEquals(value(description, "UDN"), value(read(new URL(base + "/ddd.xml").openStream()), "UDN"));
    }

    @Test
    public void videoPlaysSeeksAndFollowsThePlayersEvents() throws Exception {
        assertEquals("NO_MEDIA_PRESENT", transportState());
        String uri = "http://127.0.0.1:1/movie.mp4";
        assertTrue(setUri(uri, "Tom &#38; Jerry", "object.item.videoItem.movie").startsWith("200"));
        // A video item makes the renderer call setVideoUrl with protocol DLNA and then play, in
        // that order and nothing else.
        assertEquals("[setVideoUrl " + uri + " DLNA, play]", player.calls.toString());
        assertEquals("Tom & Jerry", SessionState.getInstance().userName);
        // The transport stays TRANSITIONING after the player is started, until the player itself
        // reports playing through the listener.
        assertEquals("TRANSITIONING", transportState());
        String media = soap("AVTransport", AVT, "GetMediaInfo", "<InstanceID>0</InstanceID>");
        assertEquals("1", value(media, "NrTracks"));
        assertEquals(uri, value(media, "CurrentURI"));

        // Posts a playing event as the host player would; the transport then reads PLAYING.
        player.listener.OnPostEvent("dlna_with_no_session_id", "playing", "");
        assertEquals("PLAYING", transportState());
        // REL_TIME 1:02:03.5 is 3600 + 120 + 3.5 = 3723.5 seconds, which the player receives as
        // seekTo 3723500 ms.
        soap("AVTransport", AVT, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>1:02:03.5</Target>");
        assertEquals("seekTo 3723500", player.calls.get(player.calls.size() - 1));
        soap("AVTransport", AVT, "Pause", "<InstanceID>0</InstanceID>");
        assertEquals("PAUSED_PLAYBACK", transportState());
        // An ended event from the player moves the transport to STOPPED, even from
        // PAUSED_PLAYBACK. Play then calls the player's play again.
        player.listener.OnPostEvent("dlna_with_no_session_id", "ended", "");
        assertEquals("STOPPED", transportState());
        soap("AVTransport", AVT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
        assertEquals("PLAYING", transportState());
        assertEquals("play", player.calls.get(player.calls.size() - 1));
    }

    @Test
    public void imageOpensPhotoAndItsBackKeyStops() throws Exception {
        String uri = "http://127.0.0.1:1/photo.jpg";
        // An image item does not go to setVideoUrl. Instead the renderer starts the Photo activity
        // with the URI and the DLNA type as extras, and reports PLAYING at once.
        setUri(uri, "Beach", "object.item.imageItem.photo");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Photo.class.getName(), started.getComponent().getClassName());
        assertEquals(uri, started.getStringExtra("IMAGE"));
        assertEquals("DLNA", started.getStringExtra("TYPE"));
        assertEquals("PLAYING", transportState());

        Photo photo = Robolectric.buildActivity(Photo.class, started).setup().get();
        photo.onBackPressed();
        // The stop caused by the back key shows only after the main looper has run its pending
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STOPPED", transportState());
    }

    @Test
    public void volumeAndMuteRoundTrip() throws Exception {
        setUri("http://127.0.0.1:1/song.mp3", "Song", "object.item.audioItem.musicTrack");
        // GetVolume is expected to report the 60 the control point set, while the player is handed
        // setVolume 9 for it.
        soap("RenderingControl", RC, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>60</DesiredVolume>");
        assertEquals("60", value(soap("RenderingControl", RC, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>"), "CurrentVolume"));
        assertTrue(player.calls.contains("setVolume 9"));
        // DesiredMute 1 reaches the player as setMute true and reads back as CurrentMute 1.
        soap("RenderingControl", RC, "SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>1</DesiredMute>");
        assertEquals("1", value(soap("RenderingControl", RC, "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>"), "CurrentMute"));
        assertTrue(player.calls.contains("setMute true"));
    }

    private static String request(URL url, String head) throws Exception {
        // HttpURLConnection accepts only standard methods, so SUBSCRIBE and UNSUBSCRIBE go over a
        // raw socket. The head passed in must end each line with CRLF; Host, an empty
        // Content-Length and the blank line are added here.
        Socket sock = new Socket(url.getHost(), url.getPort());
        sock.getOutputStream().write((head + "Host: " + url.getHost() + ":" + url.getPort() + "\r\nContent-Length: 0\r\n\r\n").getBytes());
        // Half-closing the output marks the request as complete. read then collects everything
        // until the server closes its side.
        sock.shutdownOutput();
        String reply = read(sock.getInputStream());
        sock.close();
        return reply;
    }

    @Test
    public void subscriberGetsTheStateAndUnsubscribeEndsIt() throws Exception {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // A local HTTP server on an ephemeral loopback port stands in for the subscriber's
        // callback URL. It queues the method, SEQ header and body of each delivery and answers
        // 200.
        HttpServer callback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        callback.createContext("/cb", exchange -> {
            events.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("SEQ") + " " + read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        callback.start();
        try {
            URL event = new URL(base + "/AVTransport/event");
            String reply = request(event, "SUBSCRIBE /AVTransport/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:"
                    + callback.getAddress().getPort() + "/cb>\r\nNT: upnp:event\r\nTIMEOUT: Second-1800\r\n");
            // The subscriber asks for 1800 seconds; the renderer is expected to grant 300 in its
            // TIMEOUT header.
            assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("Second-300"));
            // Pulls the SID header's value out of the reply, the same way search() takes LOCATION.
            String sid = reply.replaceAll("(?si).*\r\nSID: (\\S+).*", "$1");
            String first = events.poll(5, TimeUnit.SECONDS);
            // The first event, SEQ 0, carries the current state right after subscribing. The state
            // XML arrives escaped, hence the &quot; around the value.
            assertTrue(first, first.startsWith("NOTIFY 0 ") && first.contains("TransportState val=&quot;NO_MEDIA_PRESENT&quot;"));

            setUri("http://127.0.0.1:1/photo.jpg", "Beach", "object.item.imageItem");
            String change = events.poll(5, TimeUnit.SECONDS);
            // The state change caused by setting a photo URI arrives as SEQ 1.
            assertTrue(change, change.startsWith("NOTIFY 1 ") && change.contains("TransportState val=&quot;PLAYING&quot;"));

            assertTrue(request(event, "UNSUBSCRIBE /AVTransport/event HTTP/1.1\r\nSID: " + sid + "\r\n").startsWith("HTTP/1.1 200"));
            // Renewing with the SID after unsubscribing is refused with 412, showing the
            // subscription is gone.
            assertTrue(request(event, "SUBSCRIBE /AVTransport/event HTTP/1.1\r\nSID: " + sid + "\r\n").startsWith("HTTP/1.1 412"));
        } finally {
            callback.stop(0);
        }
    }

    @Test
    public void badActionsGetUpnpErrors() throws Exception {
        String unknown = soap("AVTransport", AVT, "Record", "<InstanceID>0</InstanceID>");
        // An action the renderer does not handle gets HTTP 500 with UPnP error 401. A known action
        // without its InstanceID argument gets 500 with error 501.
        assertTrue(unknown, unknown.startsWith("500 ") && "401".equals(value(unknown, "errorCode")));
        String noInstance = soap("AVTransport", AVT, "GetTransportInfo", "");
        assertTrue(noInstance, noInstance.startsWith("500 ") && "501".equals(value(noInstance, "errorCode")));
    }

    @Test
    public void metadataWithAPlainGreaterThanKeepsItsTitle() throws Exception {
        // '>' may stand unescaped in XML text; only '<' and '&' must be escaped
        String uri = "http://127.0.0.1:1/movie.mp4";
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>Heat</dc:title><upnp:class>object.item.videoItem.movie</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + uri + "</res></item></DIDL-Lite>";
        // The DIDL is escaped only once, leaving every tag's closing > as is, and the renderer
        // must still read its title.
        assertTrue(soap("AVTransport", AVT, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + uri
                + "</CurrentURI><CurrentURIMetaData>" + didl.replace("&", "&amp;").replace("<", "&lt;")
                + "</CurrentURIMetaData>").startsWith("200"));
        assertEquals("Heat", SessionState.getInstance().userName);
    }

    @Test
    public void tagParserTakesDeclarationsStrayClosingTagsAndTextWithoutTags() {
        char[] doc = "<!DOCTYPE root><root><a>1</a></root>".toCharArray();
        // checkTagBalance returns 0 for a balanced document, where the DOCTYPE declaration does
        // not count as an open tag. It returns -1 when a closing tag has no match.
        assertEquals(0, MulticastGroupManager.checkTagBalance(MulticastGroupManager.parseTags(doc, 0, doc.length)));
        char[] stray = "<a>1</a></b>".toCharArray();
        assertEquals(-1, MulticastGroupManager.checkTagBalance(MulticastGroupManager.parseTags(stray, 0, stray.length)));
        // Text without any tag and an empty range both give back a tag object whose name is null,
        // rather than null itself.
        HtmlTag none = MulticastGroupManager.parseTags("no tags".toCharArray(), 0, 7);
        assertEquals(null, none.name);
        assertEquals(null, MulticastGroupManager.parseTags(new char[0], 0, 0).name);
    }

    @Test
    public void schedulerKeepsDistinctTasksOfEqualDelayOrHash() throws Exception {
        // Three tasks with the same delay but distinct objects must all stay in the set and each
        // be found again by remove, so equal delay alone does not make two tasks compare equal.
        TreeSet<DelayedTask> set = new TreeSet<DelayedTask>(new DelayComparator());
        List<DelayedTask> tasks = new ArrayList<DelayedTask>();
        for (int i = 0; i < 3; i++) {
            tasks.add(new DelayedTask(new Object(), 1000, null));
            set.add(tasks.get(i));
        }
        for (DelayedTask task : tasks)
            assertTrue(set.remove(task));
        // "Aa" and "BB" share a hash code
        set.add(new DelayedTask("Aa", 1000, null));
        set.add(new DelayedTask("BB", 1000, null));
        assertEquals(2, set.size());

        final LinkedBlockingQueue<Object> ran = new LinkedBlockingQueue<Object>();
        TaskScheduler scheduler = new TaskScheduler();
        // Each callback receives the scheduled key. At equal delays the tasks are expected to run
        // in the order scheduled, Aa before BB; cancelAll then drops anything left.
        scheduler.schedule("Aa", 50, ran::add);
        scheduler.schedule("BB", 50, ran::add);
        assertEquals("Aa", ran.poll(5, TimeUnit.SECONDS));
        assertEquals("BB", ran.poll(5, TimeUnit.SECONDS));
        scheduler.cancelAll();
    }

    private static MulticastSocket socketOf(MulticastReceiver receiver) throws Exception {
        // The receiver's socket is a private field, so it is read through reflection to check the
        // TTL that was set.
        Field socket = MulticastReceiver.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return (MulticastSocket) socket.get(receiver);
    }

    @Test
    public void multicastSocketsTakeTheTtlAndLeaveOutAPortInUse() throws Exception {
        // The manager built with null is expected to open at least one receiver. setTimeToLive
        // must reach each receiver's socket, and each receiver is closed after the check.
        MulticastGroupManager sockets = new MulticastGroupManager(null);
        sockets.setTimeToLive(4);
        assertTrue(sockets.socketIterator().hasNext());
        for (Iterator i = sockets.socketIterator(); i.hasNext(); ) {
            MulticastReceiver receiver = (MulticastReceiver) i.next();
            assertEquals(4, socketOf(receiver).getTimeToLive());
            receiver.close();
        }

        // Holds an ephemeral port with a plain socket so the manager cannot bind it. The manager
        // then opens no receiver, and join, TTL, start and stop must still run without throwing.
        DatagramSocket taken = new DatagramSocket(0);
        try {
            MulticastGroupManager ssdp = new MulticastGroupManager(taken.getLocalPort(), (local, remote, port, data, length) -> { });
            assertTrue(!ssdp.socketIterator().hasNext());
            ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), taken.getLocalPort()));
            ssdp.setTimeToLive(2);
            ssdp.start();
            ssdp.stop();
        } finally {
            taken.close();
        }
    }

    @Test
    public void httpClientHandsTheCallbackTheCallersState() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cb", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The third argument is caller state that the client hands back unchanged to the callback
        // along with the response; here Play arrives together with status 200.
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            final LinkedBlockingQueue<String> states = new LinkedBlockingQueue<String>();
            HttpMessage message = new HttpMessage();
            message.method = "NOTIFY";
            client.sendRequest(message, "http://127.0.0.1:" + server.getAddress().getPort() + "/cb", "Play",
                    (response, state) -> states.add(response.getStatusLine().getStatusCode() + " " + state));
            assertEquals("200 Play", states.poll(5, TimeUnit.SECONDS));
        } finally {
            client.shutdown();
            server.stop(0);
        }
    }
}
