/*
 * End-to-end tests of MediaGate as a UPnP MediaServer over real sockets. Before each test, two
 * temp shares are made: Photos, with a 160 by 120 JPEG, and Music, with a small mp3-named file.
 * The gate is started, both shares are added, and the gate is found by an SSDP M-SEARCH whose
 * LOCATION gives the base URL. The tests then fetch the description and SCPD, send
 * ContentDirectory Browse and CreateObject as SOAP, download and upload files, and count open file
 * descriptors. The gate is stopped after each test.
 */
package org.eltavan.upnp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.cybergarage.upnp.media.server.directory.file.FileDirectory;
import org.cybergarage.upnp.media.server.object.format.PhotoFormat;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaGateTest {
    /**
     * Sent as the ST of the search and expected back in both the reply and the deviceType of the
     * description.
     */
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MediaGate gate;
    private File photos;
    private File music;
    /**
     * The JPEG bytes exactly as written, compared later with what the server sends back for the
     * photo.
     */
    private byte[] jpeg;
    /**
     * LOCATION minus "/description.xml"; every control, SCPD and file URL below is built on it.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        photos = tmp.newFolder("Photos");
        music = tmp.newFolder("Music");
        File photo = new File(photos, "beach.jpeg");
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpeg", photo);
        jpeg = Files.readAllBytes(photo.toPath());
        // Only the .mp3 name matters here; the content is not a real MP3 stream.
        Files.write(new File(music, "song.mp3").toPath(), "ID3 song".getBytes());

        gate = new MediaGate();
        gate.setFriendlyName("Server-Test");
        // start() must report success, or the setup fails before any share is added.
        assertTrue(gate.start());
        // The folder path is passed as both arguments; later tests use the same path to remove the
        // share and as a Browse object id.
        gate.addContentDirectory(new FileDirectory(photos.getPath(), photos.getPath()));
        gate.addContentDirectory(new FileDirectory(music.getPath(), music.getPath()));
        base = search().replace("/description.xml", "");
    }

    @After
    public void stopServer() {
        gate.stop();
    }

    /** Multicasts an M-SEARCH for MediaServer:1 and returns the LOCATION of the reply. */
    private String search() throws Exception {
        // An ephemeral local port with a 5 s receive timeout, so a server that never answers fails
        // the test rather than hanging it.
        DatagramSocket sock = new DatagramSocket();
        sock.setSoTimeout(5000);
        // A standard SSDP search to the multicast group; MX 1 asks responders to answer within a
        // second, and ST limits the answers to MediaServer:1 devices.
        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + MEDIA_SERVER + "\r\n\r\n").getBytes();
        sock.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
        DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
        sock.receive(reply);
        sock.close();
        String text = new String(reply.getData(), 0, reply.getLength());
        // On failure the whole reply text is shown as the message.
        assertTrue(text, text.startsWith("HTTP/1.1 200 OK") && text.contains("ST: " + MEDIA_SERVER));
        // (?s) lets . cross line ends, so the match spans the whole reply and keeps only the token
        // after "LOCATION: ". If that header is absent, nothing matches and the reply comes back
        // unchanged.
        return text.replaceAll("(?s).*LOCATION: (\\S+).*", "$1");
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at end of stream, which stops the loop.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Returns the first direct child whose name ends with the suffix, so prefixed names such as
     * "s:Body" or "u:BrowseResponse" match; returns null if none does.
     */
    private static Node child(Node node, String suffix) {
        for (int n = 0; n < node.getNNodes(); n++)
            if (node.getNode(n).getName().endsWith(suffix))
                return node.getNode(n);
        return null;
    }

    /** Posts a ContentDirectory action; returns the body node of the SOAP answer. */
    private Node soap(String action, String args) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/ContentDirectory/control").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // UPnP control wants the quoted "serviceType#action" form here.
        conn.setRequestProperty("SOAPACTION", "\"" + MediaGate.CONTENT_DIRECTORY + "#" + action + "\"");
        // args go in as raw XML, so any text value in them must already be escaped, as the
        // CreateObject test does.
        conn.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + MediaGate.CONTENT_DIRECTORY + "\">" + args + "</u:" + action
                + "></s:Body></s:Envelope>").getBytes("UTF-8"));
        // For a status of 400 or more, getInputStream throws, so the error stream is read instead;
        // this is how the SOAP Fault body is reached.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return child(new XmlPullParser().parse(in), "Body");
    }

    /** Browses the object's children; returns the DIDL-Lite objects of the Result. */
    private List<Node> browse(String id) throws Exception {
        // RequestedCount 0 asks for all children, starting at index 0.
        Node res = child(soap("Browse", "<ObjectID>" + id + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                + "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>"),
                "BrowseResponse");
        // Result holds a DIDL-Lite document as escaped text, so it is parsed a second time to
        // reach its object elements.
        Node didl = new XmlPullParser().parse(res.getNodeValue("Result"));
        List<Node> objects = new ArrayList<Node>();
        for (int n = 0; n < didl.getNNodes(); n++)
            objects.add(didl.getNode(n));
        // With every child asked for, TotalMatches must equal the number of objects returned.
        assertEquals(res.getNodeValue("TotalMatches"), Integer.toString(objects.size()));
        return objects;
    }

    @Test
    public void searchReplyLocatesDescription() throws Exception {
        String description = new String(read(new URL(base + "/description.xml").openStream()), "UTF-8");
        assertTrue(description, description.contains("<deviceType>" + MEDIA_SERVER + "</deviceType>"));
        assertTrue(description, description.contains("<friendlyName>Server-Test</friendlyName>"));
        // The SCPD path is relative to the same base, and it must list both actions that the other
        // tests call.
        String scpd = new String(read(new URL(base + "/ContentDirectory/scpd.xml").openStream()), "UTF-8");
        assertTrue(scpd, scpd.contains("<name>Browse</name>") && scpd.contains("<name>CreateObject</name>"));
    }

    @Test
    public void browseListsSharesAndServesFiles() throws Exception {
        // The root lists the two shares in the order they were added, each titled by its folder
        // name.
        List<Node> root = browse("0");
        assertEquals(2, root.size());
        assertEquals("container", root.get(0).getName());
        assertEquals("Photos", root.get(0).getNodeValue("dc:title"));
        assertEquals("Music", root.get(1).getNodeValue("dc:title"));

        // A container's id attribute is what Browse takes as the ObjectID. The title "beach" is
        // the file name without ".jpeg", and the class and MIME type follow that extension.
        Node photo = browse(root.get(0).getAttributeValue("id")).get(0);
        assertEquals("beach", photo.getNodeValue("dc:title"));
        assertEquals("object.item.imageItem.photo", photo.getNodeValue("upnp:class"));
        assertEquals("http-get:*:image/jpeg:*", photo.getNode("res").getAttributeValue("protocolInfo"));
        Node song = browse(root.get(1).getAttributeValue("id")).get(0);
        assertEquals("object.item.audioItem.music", song.getNodeValue("upnp:class"));
        assertEquals("http-get:*:audio/mpeg:*", song.getNode("res").getAttributeValue("protocolInfo"));

        // The res element's text is the download URL; the body must match the file byte for byte.
        HttpURLConnection conn = (HttpURLConnection) new URL(photo.getNodeValue("res")).openConnection();
        assertEquals("image/jpeg", conn.getContentType());
        assertArrayEquals(jpeg, read(conn.getInputStream()));
    }

    @Test
    public void imagesLeaveNoFileOpen() throws Exception {
        // Each entry in /proc/self/fd is one open descriptor of this JVM. If each of the 20
        // createObject calls kept its file open, the count would grow by at least 20.
        int open = new File("/proc/self/fd").list().length;
        for (int n = 0; n < 20; n++)
            new PhotoFormat().createObject(new File(photos, "beach.jpeg"));
        int opened = new File("/proc/self/fd").list().length - open;
        assertTrue(Integer.toString(opened), opened < 20);
    }

    @Test
    public void diskModeListsMediaByKind() throws Exception {
        // In disk mode the root has three entries, and the second holds just the song, titled
        // without its extension.
        gate.setMode("disk");
        List<Node> root = browse("0");
        assertEquals(3, root.size());
        List<Node> songs = browse(root.get(1).getAttributeValue("id"));
        assertEquals(1, songs.size());
        assertEquals("song", songs.get(0).getNodeValue("dc:title"));
    }

    @Test
    public void removedShareAndUnknownIdGiveNoSuchObject() throws Exception {
        // After removal, only the Photos share is left at the root.
        gate.removeContentDirectory(music.getPath());
        List<Node> root = browse("0");
        assertEquals(1, root.size());
        assertEquals("Photos", root.get(0).getNodeValue("dc:title"));

        // Browsing the removed share's path must return a SOAP Fault, not an empty result.
        Node fault = child(soap("Browse", "<ObjectID>" + music.getPath() + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                + "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>"), "Fault");
        // 701 is the ContentDirectory error code for "no such object".
        assertEquals("701", fault.getNode("detail").getNode("UPnPError").getNodeValue("errorCode"));
    }

    @Test
    public void createObjectThenPostStoresFile() throws Exception {
        // An empty id and the DLNA.ORG_AnyContainer parent let the server choose both the object
        // id and the target container.
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"\" parentID=\"DLNA.ORG_AnyContainer\" restricted=\"0\">"
                + "<dc:title>upload</dc:title><upnp:class>object.item.audioItem</upnp:class>"
                + "<res protocolInfo=\"*:*:audio/mp3:DLNA.ORG_PN=MP3\"></res></item></DIDL-Lite>";
        // & is escaped first; otherwise the &lt; made by the next replace would turn into
        // &amp;lt;.
        Node res = child(soap("CreateObject", "<ContainerID>DLNA.ORG_AnyContainer</ContainerID><Elements>"
                + didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "</Elements>"),
                "CreateObjectResponse");
        Node item = new XmlPullParser().parse(res.getNodeValue("Result")).getNode("item");
        // The ObjectID in the response must match the id of the item in Result.
        assertEquals(res.getNodeValue("ObjectID"), item.getAttributeValue("id"));
        // The importUri attribute of res is where the file body must be POSTed.
        URL importUri = new URL(item.getNode("res").getAttributeValue("importUri"));

        // as the upload client does: headers with Expect, the body after 100 Continue
        byte[] body = "uploaded song".getBytes();
        // The request is written by hand on a raw socket, so the test controls exactly when the
        // body goes out.
        Socket sock = new Socket(importUri.getHost(), importUri.getPort());
        OutputStream out = sock.getOutputStream();
        out.write(("POST " + importUri.getPath() + " HTTP/1.1\r\nHost: " + importUri.getHost() + "\r\nExpect: 100-Continue\r\n"
                + "Content-Type: audio/mp3\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
        BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
        // The server must answer 100 Continue to the Expect header before any body byte is sent.
        assertTrue(in.readLine().startsWith("HTTP/1.1 100"));
        out.write(body);
        // Blank lines after the interim 100 response are skipped until the final status line.
        String line = in.readLine();
        while (line.isEmpty())
            line = in.readLine();
        assertTrue(line, line.startsWith("HTTP/1.1 200"));
        in.close();
        sock.close();
        // The upload is stored in the first share, Photos, named from the title "upload" plus
        // ".mp3".
        File stored = new File(photos, "upload.mp3");
        assertArrayEquals(body, Files.readAllBytes(stored.toPath()));

        // The same request again with a non-ASCII title checks that "Café" survives the UTF-8 SOAP
        // round trip.
        res = child(soap("CreateObject", "<ContainerID>DLNA.ORG_AnyContainer</ContainerID><Elements>"
                + didl.replace("upload", "Café").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                + "</Elements>"), "CreateObjectResponse");
        // The returned title now carries the ".mp3" extension.
        assertEquals("Café.mp3", new XmlPullParser().parse(res.getNodeValue("Result")).getNode("item").getNodeValue("dc:title"));
    }
}
