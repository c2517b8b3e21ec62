/*
 * Drives DMRService's renderer end to end over loopback, the way a remote control point would. An
 * SSDP M-SEARCH finds the device, its description gives the control and event URLs, and SOAP posts
 * carry the actions. A raw GENA SUBSCRIBE points events at a local HttpServer that also serves the
 * pushed media. That server's handler thread fills the lastChanges queue, which the test thread
 * drains. Player activities are then built from the intents that the renderer started, and the
 * transport state is polled until it changes. The remaining tests point AmlMediaCenterService's
 * AmlogicCP control point at this same renderer, and browse the media server's root.
 */
package com.eltavan.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;
import org.eltavan.upnp.AmlogicCP;
import org.eltavan.upnp.MediaGate;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The renderer of the media center, driven as a remote control point does, over loopback. */
@RunWith(RobolectricTestRunner.class)
public class DMRServiceTest {
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Sent as the InstanceID argument, value 0, at the start of every AVTransport and
     * RenderingControl call.
     */
    private static final String INSTANCE = "<InstanceID>0</InstanceID>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MediaCenterHost host = new MediaCenterHost();
    private File share;
    private Application app;
    private ServiceController<DMRService> service;
    private HttpServer web;
    /**
     * Written by the HttpServer's handler thread and read by the test thread with a timed poll, so
     * it has to be a thread-safe queue.
     */
    private BlockingQueue<String> lastChanges = new LinkedBlockingQueue<String>();

    @Before
    public void startService() throws Exception {
        share = tmp.newFolder("Music");
        // The directory list holds a path that does not exist, two empty entries and the temporary
        // folder; unmountedShareStaysShared expects two entries to be kept, with the missing path
        // first.
        host.saveOptions("devicename:Test;dmssharemode:dir;dmsdirlist:/storage/unplugged/Photos,,," + share.getPath() + ";");

        // the device's home screen is on top when a player is started
        app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        // setTasks replaces the shadow's running tasks with this single launcher task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));

        // Port 0 lets the system choose a free port, and every URL built later reads that port
        // back through getAddress().getPort().
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/event", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                try {
                    Node propertySet = new XmlPullParser().parse(exchange.getRequestBody());
                    // The NOTIFY body is a propertyset. The text of the LastChange element in its
                    // first property, which is the Event document as a string, is queued.
                    lastChanges.add(propertySet.getNode(0).getNodeValue("LastChange"));
                } catch (Exception e) {
                    // handle may only throw IOException, so parse failures are wrapped in one.
                    throw new java.io.IOException(e);
                }
                // A length of -1 sends the 200 response with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        web.start();

        // The service is created and then started with flags 0 and start id 1, as a system start
        // would do.
        service = Robolectric.buildService(DMRService.class).create().startCommand(0, 1);
    }

    @After
    public void stopService() throws Exception {
        service.destroy();
        web.stop(0);
        host.tearDown();
    }

    /** Multicasts an M-SEARCH until a device of the type answers; returns its LOCATION without the file. */
    private static String search(String type) throws Exception {
        DatagramSocket sock = new DatagramSocket();
        // Each receive waits 500 ms; with 20 sends the search gives up after about ten seconds and
        // fails with an AssertionError.
        sock.setSoTimeout(500);
        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + type + "\r\n\r\n").getBytes();
        for (int n = 0; n < 20; n++) {
            sock.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
            try {
                DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                sock.receive(reply);
                sock.close();
                String text = new String(reply.getData(), 0, reply.getLength());
                return text.replaceAll("(?s).*LOCATION: (\\S+)/[^/\\s]*\\s.*", "$1");
            } catch (java.net.SocketTimeoutException e) {
            }
        }
        throw new AssertionError("no " + type);
    }

    /** The URL of the service's control or event path, as the device description gives it. */
    private static String serviceURL(String base, String type, String which) throws Exception {
        // The control or event path from the description is appended to the base exactly as it is
        // written, so it must begin with a slash.
        Node list = new XmlPullParser().parse(new URL(base + "/description.xml").openStream()).getNode("device").getNode("serviceList");
        for (int n = 0; n < list.getNNodes(); n++)
            if (list.getNode(n).getNodeValue("serviceType").equals(type))
                return base + list.getNode(n).getNodeValue(which);
        throw new AssertionError("no " + type);
    }

    /** Posts a SOAP action to the device found by the search; returns the answer's response node. */
    private static Node soap(String device, String type, String action, String args) throws Exception {
        // Each call searches again, so every SOAP action rediscovers the device.
        HttpURLConnection conn = (HttpURLConnection) new URL(serviceURL(search(device), type, "controlURL")).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPACTION header is the quoted service type and action name joined by "#".
        conn.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        conn.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + type + "\">" + args + "</u:" + action
                + "></s:Body></s:Envelope>").getBytes("UTF-8"));
        assertEquals(200, conn.getResponseCode());
        // The first child of the Envelope is taken as the Body, and the Body's first child as the
        // response element.
        return new XmlPullParser().parse(conn.getInputStream()).getNode(0).getNode(0);
    }

    private static Node renderer(String type, String action, String args) throws Exception {
        return soap("urn:schemas-upnp-org:device:MediaRenderer:1", type, action, args);
    }

    /** SetAVTransportURI and Play; returns the intent the renderer started its player with. */
    private Intent push(String uri) throws Exception {
        // The metadata is empty, so the media type can come only from the URI's file extension.
        renderer(AVT, "SetAVTransportURI", INSTANCE + "<CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        renderer(AVT, "Play", INSTANCE + "<Speed>1</Speed>");
        // The renderer starts its player through the application, so the player's intent is the
        // next activity started there.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void waitForTransportState(final String state) throws Exception {
        // Repeats GetTransportInfo through MediaCenterHost.waitFor until CurrentTransportState
        // equals the state given.
        MediaCenterHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state.equals(renderer(AVT, "GetTransportInfo", INSTANCE).getNodeValue("CurrentTransportState"));
            }
        });
    }

    @Test
    public void pushedSongPlaysPausesAndIsEvented() throws Exception {
        String eventURL = serviceURL(search("urn:schemas-upnp-org:device:MediaRenderer:1"), AVT, "eventSubURL");
        URL event = new URL(eventURL);
        Socket sock = new Socket(event.getHost(), event.getPort());
        // A raw SUBSCRIBE whose CALLBACK is this test's /event context, with a 300-second timeout;
        // only the status line of the answer is read.
        sock.getOutputStream().write(("SUBSCRIBE " + event.getPath() + " HTTP/1.1\r\nHOST: " + event.getHost() + ":" + event.getPort()
                + "\r\nCALLBACK: <http://127.0.0.1:" + web.getAddress().getPort() + "/event>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n").getBytes());
        String status = new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine();
        sock.close();
        assertTrue(status, status.startsWith("HTTP/1.1 200"));

        String song = "http://127.0.0.1:" + web.getAddress().getPort() + "/music/song.mp3";
        Intent started = push(song);
        assertEquals(MusicPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(song, started.getStringExtra("media_uri"));
        assertEquals("audio/*", started.getStringExtra("media_type"));
        assertEquals("song.mp3", started.getStringExtra("file_name"));

        // Robolectric's MediaPlayer needs media info registered for each data source it plays;
        // this song lasts 180000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(180000, 0));
        ActivityController<MusicPlayer> player = Robolectric.buildActivity(MusicPlayer.class, started).setup();
        assertTrue(MusicPlayer.isRunning());
        waitForTransportState("PLAYING");
        String change;
        // Earlier events, such as the one sent by SetAVTransportURI, are discarded until one
        // carries PLAYING. A 5-second poll that returns null ends the loop and fails the
        // assertion.
        do {
            change = lastChanges.poll(5, TimeUnit.SECONDS);
        } while (change != null && !change.contains("<TransportState val=\"PLAYING\">"));
        assertTrue("no PLAYING event", change != null);

        renderer(AVT, "Pause", INSTANCE);
        waitForTransportState("PAUSED_PLAYBACK");
        // Destroying the player activity has to bring the transport back to STOPPED.
        player.destroy();
        waitForTransportState("STOPPED");
    }

    @Test
    public void pushedImageIsShown() throws Exception {
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Every pixel is 0xFF0000, so the centre pixel (20, 15) of the image that is shown must
        // equal Color.RED.
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 30; y++)
                picture.setRGB(x, y, 0xFF0000);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        // Served with an image/png content type under a .png name, so the renderer opens the image
        // screen.
        web.createContext("/photo.png", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            }
        });

        Intent started = push("http://127.0.0.1:" + web.getAddress().getPort() + "/photo.png");
        assertEquals(ImageFromUrl.class.getName(), started.getComponent().getClassName());
        final ActivityController<ImageFromUrl> screen = Robolectric.buildActivity(ImageFromUrl.class, started).setup();
        final ImageView image = (ImageView) screen.get().findViewById(R.id.image);
        // The image loads in the background, so the test waits until the ImageView has a drawable.
        MediaCenterHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(20, 15));
        screen.destroy();
    }

    @Test
    public void pushedVideoOpensVideoPlayer() throws Exception {
        // Nothing is served at /clip.mkv: the .mkv extension alone selects VideoPlayer, and only
        // the URI handed to its VideoView is checked.
        String clip = "http://127.0.0.1:" + web.getAddress().getPort() + "/clip.mkv";
        Intent started = push(clip);
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, started).setup();
        VideoView video = (VideoView) player.get().findViewById(R.id.video_view);
        assertEquals(clip, shadowOf(video).getVideoURIString());
        player.destroy();
    }

    @Test
    public void volumeSetIsReported() throws Exception {
        renderer(RC, "SetVolume", INSTANCE + "<Channel>Master</Channel><DesiredVolume>35</DesiredVolume>");
        assertEquals("35", renderer(RC, "GetVolume", INSTANCE + "<Channel>Master</Channel>").getNodeValue("CurrentVolume"));
        // The most recent broadcast is the one the renderer sent toward the player for SetVolume.
        Intent toPlayer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.eltavan.UPNP_SETVOLUME_ACTION", toPlayer.getAction());
        assertEquals(35, toPlayer.getIntExtra("volume", 0));
    }

    // The started control point, once it has found this host's renderer and sent it a song.
    private AmlogicCP songSentToTheRenderer() throws Exception {
        // Read only after the caller has created AmlMediaCenterService, which is what sets this
        // static field.
        final AmlogicCP cp = AmlMediaCenterService.amlCP;
        MediaCenterHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the control point knows the renderer by the name "Player-Test",
                // which the test expects from the "Test" device name saved in startService.
                return cp.getDevice("Player-Test") != null;
            }
        });
        cp.sendMediaURI(null, "http://127.0.0.1:" + web.getAddress().getPort() + "/music/song.mp3");
        return cp;
    }

    @Test
    public void rendererEventReachesControlPoint() throws Exception {
        ServiceController<AmlMediaCenterService> controlPoint = Robolectric.buildService(AmlMediaCenterService.class).create();
        try {
            final AmlogicCP cp = songSentToTheRenderer();
            assertEquals(MusicPlayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // AmlogicCP subscribes to the renderers of other hosts only; this one runs here
            assertTrue(cp.subscribe(cp.mediaRenderer.getService(AmlogicCP.SERVICE_ID_RC)));
            // The volume goes to the renderer through the control point; the event it raises has
            // to come back as an UPNP_REMOTE_DMR_SETVOLUME broadcast carrying 35.
            cp.sendCommandToDmr(null, "0", "SetVolume", 35);
            MediaCenterHost.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The broadcast list is copied before it is walked, because other threads can
                    // add to it while the loop runs.
                    for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
                        if (AmlogicCP.UPNP_REMOTE_DMR_SETVOLUME.equals(intent.getAction()) && intent.getIntExtra("volume", 0) == 35)
                            return true;
                    return false;
                }
            });
        } finally {
            controlPoint.destroy();
        }
    }

    @Test
    public void valuelessEventAndGoneRendererAreIgnored() throws Exception {
        ServiceController<AmlMediaCenterService> controlPoint = Robolectric.buildService(AmlMediaCenterService.class).create();
        try {
            final AmlogicCP cp = songSentToTheRenderer();
            for (String type : new String[] {AVT, RC}) {
                assertTrue(cp.subscribe(cp.mediaRenderer.getService(type)));
                final String sid = cp.mediaRenderer.getService(type).getSID();
                // an event variable without a value
                Thread event = new Thread() {
                    public void run() {
                        cp.eventNotifyReceived(sid, 1, "LastChange", null);
                    }
                };
                event.setDaemon(true);
                event.start();
                event.join(5000);
                assertFalse(type, event.isAlive());
            }
            // The device name matches no renderer, and the call has to return without throwing.
            cp.sendCommandToDmr("Player-Gone", "0", "Pause", 0);
        } finally {
            controlPoint.destroy();
        }
    }

    @Test
    public void unmountedShareStaysShared() throws Exception {
        final String server = "urn:schemas-upnp-org:device:MediaServer:1";
        // Browses the root with RequestedCount 0 until TotalMatches is "1", which means the server
        // is up and shows one shared folder.
        MediaCenterHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return soap(server, MediaGate.CONTENT_DIRECTORY, "Browse", "<ObjectID>0</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                        + "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>")
                        .getNodeValue("TotalMatches").equals("1");
            }
        });
        // DirList still holds both configured paths, with the missing one first, even though the
        // root shows only one entry.
        assertEquals(2, MediaGate.DirList.size());
        assertEquals("/storage/unplugged/Photos", MediaGate.DirList.get(0));
    }
}
