/*
 * Serves one accepted client connection of a media-casting receiver. run() collects request bytes
 * from the socket, waits for a full header block, and passes each request that carries a
 * session-ID header to handleRequest, which branches on the request's first line to video
 * playback, rate and seek control, photo upload, slideshow, reverse-channel and property handlers.
 * All handlers read and change state kept on the shared mainServer object: the session list, the
 * active session ID, the authorization fields, and the slideshow Handler with its pending task.
 * Each handler object works alongside others on that shared state. authenticate gates play, photo
 * and slideshow requests with a digest check against either an on-screen code or a pin from the
 * jdns object, and saveImage stores photo bytes under the cache folder and announces them. When
 * the read loop ends, the socket is closed, and a session this connection played or opened a
 * reverse channel for is stopped and removed from the list.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.hpplay.player.Photo;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runnable that owns one client socket for its whole life; the thread that runs it blocks on reads
 * and on the sleeps inside handleRequest, so each connection needs its own thread.
 */
final class AirPlayHandler implements Runnable {
    // the largest photo or slideshow asset body that is read into memory
    private static final int MAX_BODY_LENGTH = 64 * 1024 * 1024;
    /**
     * Shared server object; every handler for every connection writes to its sessions,
     * authorization and slideshow fields, so changes made here are seen by the other connections.
     */
    final mainServer server;
    /**
     * Remote port of the socket, copied at construction and used only in the log lines written
     * when the connection ends.
     */
    private int port;
    /**
     * What this connection last started: SessionType.NONE after a reverse request, SLIDESHOW,
     * PHOTO, or 0 after a play request; the stop and playlistRemove handlers choose what to tear
     * down from it.
     */
    private int sessionType;
    /**
     * Playback callback object taken from sessionState.remoteControl when the handler is built;
     * seek, play, pause, stop, setVideoUrl and the photo and screen-code callbacks all go through
     * it.
     */
    private iControl control;
    /**
     * Becomes true once a play request arrives and never goes back; when the read loop ends it
     * decides whether the last seen session is stopped and removed.
     */
    private boolean playing;
    private Socket socket;

    /**
     * Private constructor; the remote port is read from the socket at once, so the socket must
     * already be connected.
     */
    private AirPlayHandler(mainServer airplayServer, Socket socket) {
        this.server = airplayServer;
        this.port = 0;
        this.sessionType = SessionType.NONE;
        this.control = airplayServer.sessionState.remoteControl;
        this.playing = false;
        this.socket = socket;
        this.port = socket.getPort();
    }

    /**
     * Package-visible entry point; the byte argument is not read and only makes this overload
     * differ from the private one.
     */
    AirPlayHandler(mainServer airplayServer, Socket socket, byte ignored) {
        this(airplayServer, socket);
    }

    /**
     * Writes diskImage to cache/indexId and then announces the stored path with the given action,
     * mode and session; a null diskImage skips the write and only announces, which serves an asset
     * already cached under the same key. An action of N_IMAGE stores without any announcement.
     */
    private void saveImage(String sessionId, byte[] diskImage, String action, String indexId, String mode) {
        // Every image path is built from this folder plus the client-supplied key, so the key
        // decides the final file name.
        String cachePath = this.server.sessionState.dataDir + "/cache/";
        // The key can come straight from a request header; a key such as "../x.jpg" resolves
        // outside the cache folder, fails this check, and the method returns without writing or
        // announcing anything.
        if (!isInsideFolder(cachePath, new File(cachePath + indexId))) {
            return;
        }
        if (diskImage != null) {
            File file = new File(cachePath + indexId);
            // creates the parent folders; the empty folder made for the file itself is removed again
            file.mkdirs();
            // Also removes an earlier file with the same key so the new bytes replace it rather
            // than failing to open.
            if (file.exists()) {
                file.delete();
            }
            // If the file cannot be opened the stack trace is printed and nothing is announced, so
            // no viewer is pointed at a missing file.
            try {
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    stream.write(diskImage);
                    stream.flush();
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    try {
                        stream.close();
                    } catch (IOException ex2) {
                    }
                    return;
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return;
            }
        }

        // Two delivery paths: once sessionState is initialized the image goes out as an Intent;
        // otherwise the control object is called directly with the cache path.
        if (this.server.sessionState.initialized) {
            Intent intent;
            // Cache-only images stop here in both branches; they are written to disk but nothing
            // is told about them.
            if (!action.equals("com.hpplaysdk.photo.N_IMAGE")) {
                intent = new Intent(action);
                Bundle bundle = new Bundle();
                // The bundle carries the absolute file path, the key, the asset mode, the sender
                // name taken from the last server-info request, and the session ID.
                bundle.putString("IMAGE", cachePath + indexId);
                bundle.putString("IMAGE_KEY", indexId);
                bundle.putString("IMAGE_TYPE", mode);
                bundle.putString("TYPE", "AIRPLAY");
                bundle.putString("SOURCE", this.server.clientName);
                bundle.putString("SESSIONID", sessionId);
                intent.putExtras(bundle);
                // When both ready and connected are set, a broadcast reaches a photo screen that
                // is already listening; otherwise the Photo activity is started explicitly with
                // the same extras.
                if (this.server.sessionState.ready && this.server.sessionState.connected) {
                    this.server.appContext.sendBroadcast(intent);
                } else {
                    intent.setClass(this.server.appContext, Photo.class);
                    intent.setFlags(268435456);
                    this.server.appContext.startActivity(intent);
                }
            }
        } else if (!action.equals("com.hpplaysdk.photo.N_IMAGE")) {
            this.control.onPhotoDisplay(sessionId, this.server.sessionState.dataDir + "/cache/" + indexId, this.server.clientName);
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test; any IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            // A separator is added to the base first, so for base "/data/cache" a target
            // "/data/cache2/a.jpg" does not match the prefix "/data/cache/" and is refused.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Dispatches one request by prefix tests on its first line, in a fixed order; more specific
     * prefixes must stay before general ones, for example the three named setProperty lines before
     * the bare "PUT /setProperty" test. A line that matches nothing and does not start with GET,
     * POST or PUT gets no reply at all.
     */
    private void handleRequest(Socket socket, HttpRequest request, String sessionId) {

        String firstLine = request.getFirstLine();
        // The text form of the body; the play handler searches it for its Content-Location and
        // Start-Position lines.
        String headText = request.getBody();
        String requestPath = "";
        String placeholderText;
        // Nothing in this version sets multiDevice or plays audio, and the device-switch flags have
        // no reader.
        boolean multiDevice = false, audioOn = false, deviceSwitching, mirrorOnHold, audioOnHold;
        String lastDeviceIp = "", currentUrl;
        // Exact "GET /scrub" line; the "POST /scrub?position=" line is tested further down, so the
        // two do not overlap.
        if (firstLine.startsWith("GET /scrub HTTP/1.1")) {
            mainServer.sendScrubPosition(this.server, this.control, sessionId, socket);
        } else if (firstLine.startsWith("GET /playback-info HTTP/1.1")) {
            mainServer.sendPlaybackInfo(this.server, this.control, socket, sessionId);
        } else if (firstLine.startsWith("HTTP/1.1 200 OK")) {
        } else if (firstLine.startsWith("GET /server-info HTTP/1.1")) {
            mainServer.sendServerInfo(this.server, socket);
            // The client name is replaced on every server-info request, and cleared to "" when the
            // header is absent, so photo broadcasts and setVideoUrl always report the latest
            // sender.
            if (request.getHeader("X-Apple-Client-Name") != null) {
                this.server.clientName = request.getHeader("X-Apple-Client-Name");
            } else {
                this.server.clientName = "";
            }
        } else if (firstLine.startsWith("GET /slideshow-features HTTP/1.1")) {
            // Slide counting restarts at zero for each new slideshow negotiation; the start
            // request and each received slide add one.
            this.server.lastAssetId = 0;
            mainServer.sendSlideshowFeatures(this.server, socket);
        } else if (firstLine.startsWith("PUT /slideshows/1 HTTP/1.1")) {
            // Records a custom key-value statistics event for the slide show before
            // authentication, so refused attempts are counted too.
            Properties pps = new Properties();
            pps.setProperty("type", "Slide Show");
            StatService.trackCustomKVEvent(this.server.appContext, "airplay", pps);
            // On failure authenticate has already written a challenge to the socket, so this
            // branch sends nothing more.
            boolean result = authenticate(socket, request);
            if (result) {
                mainServer.setSlideshowActive(this.server, true);
                this.sessionType = SessionType.SLIDESHOW;
                // Resets the round-robin slot so the next slideshow reverse socket lands in slot
                // 0.
                this.server.connectionCount = 0;

                this.server.sessionNumber += 1;
                // Five is the default value; a slideDuration entry in the settings dictionary
                // replaces it.
                this.server.retryCount = 5;
                NSDictionary ptask;
                String state;
                try {
                    // The body must be a property-list dictionary with a "state" key, and when
                    // playing a "settings" dictionary with a "theme"; a missing key throws, is
                    // caught below, and yields a bad-request reply with no state change beyond the
                    // ones already made.
                    ptask = (NSDictionary) PropertyListParser.parse(request.getRawBytes());
                    state = ptask.get("state").toString();
                    if (state.equalsIgnoreCase("playing")) {
                        NSDictionary settings = (NSDictionary) ptask.get("settings");
                        this.server.lastAssetId += 1;
                        NSNumber duration = (NSNumber) settings.get("slideDuration");
                        if (duration != null) {
                            this.server.retryCount = duration.intValue();
                        }
                        settings.get("theme").toString();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mainServer.sendBadRequest(this.server, socket);
                    return;
                }
                // The reply goes out before the loader thread starts, so the client gets its
                // answer even if the first slide takes time.
                mainServer.sendResponse(socket, this.server.plistResponder.buildResponse());

                if (state.equalsIgnoreCase(PlaybackState.PLAYING)) {
                    this.server.activeSessionId = sessionId;
                    // The task is kept on the server so stop requests and failures on the
                    // slideshow reverse channel can remove it with removeCallbacks.
                    ConnectionCheckTask task = new ConnectionCheckTask(this, sessionId);
                    this.server.pendingTask = task;

                    // Each start makes a fresh HandlerThread; the stop branch quits its looper,
                    // and a second start without a stop leaves the earlier thread running.
                    HandlerThread loopThread = new HandlerThread("getSlideShow");
                    loopThread.start();
                    this.server.handler = new Handler(loopThread.getLooper());
                    this.server.handler.post(task);

                    // Tells the client the slideshow is loading; the PLAYING event is posted only
                    // when a slide has been received and saved on the reverse channel.
                    mainServer.postSlideshowEvent(this.server, PlaybackState.LOADING, sessionId);
                    return;
                } else if (state.equalsIgnoreCase(PlaybackState.STOPPED)) {
                    // The handler may be null when stop comes without a start on this server; the
                    // null check keeps that case from throwing.
                    if (this.server.handler != null) {
                        this.server.handler.removeCallbacks(this.server.pendingTask);
                        // ends the "getSlideShow" thread that the start made
                        this.server.handler.getLooper().quit();
                    }
                    this.server.handler = null;

                    mainServer.postSlideshowEvent(this.server, PlaybackState.STOPPED, sessionId);
                    // State is reset to null before the events go out, so a later start builds a
                    // new thread instead of reusing a quit looper.
                    mainServer.stopSession(this.server, SessionType.SLIDESHOW, sessionId);
                }
            }
        } else if (firstLine.startsWith("POST /reverse HTTP/1.1")) {
            this.sessionType = SessionType.NONE;
            // One reply text is built from jdns and the server's dnsId before the purpose is
            // checked, and the same text is sent to every accepted purpose.
            String response = this.server.jdns.getFun25(this.server.dnsId + "");
            boolean hasPorpose = true;
            // A request with no purpose header is handled like an "event" channel.
            if (request.getHeader("X-Apple-Purpose") == null) {
                hasPorpose = false;
            }

            if (!hasPorpose) {
                boolean find = false;

                // Finds the session entry by ID and attaches this socket as its event channel;
                // each of the three socket states ends the same way, with the new socket attached
                // and the type reset to -1, meaning no media is active.
                if (this.server.sessions.size() > 0) {
                    for (int i = 0; i < this.server.sessions.size(); i++) {
                        if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                            find = true;
                            if (this.server.sessions.get(i).eventSocket == null) {//new session
                                this.server.sessions.get(i).eventSocket = socket;
                                int port = this.server.sessions.get(i).eventSocket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            } else if (!this.server.sessions.get(i).eventSocket.isClosed()) {//new socket
                                this.server.sessions.get(i).eventSocket = socket;
                                int port = this.server.sessions.get(i).eventSocket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            } else if (this.server.sessions.get(i).eventSocket.isClosed()) {
                                this.server.sessions.get(i).eventSocket = socket;
                                // Rewrites the ID with the same value it was matched on, so the
                                // entry keeps its key.
                                this.server.sessions.get(i).sessionId = sessionId;

                                int port = this.server.sessions.get(i).eventSocket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            }
                        }
                    }
                    // No entry has this session ID, so a new one is appended with this socket and
                    // no media type.
                    if (!find) {
                        ClientSession sentry = new ClientSession();
                        sentry.sessionId = sessionId;
                        sentry.eventSocket = socket;
                        sentry.sessionType = -1;
                        this.server.sessions.add(sentry);
                    }
                } else {
                    ClientSession sentry = new ClientSession();
                    sentry.sessionId = sessionId;
                    sentry.eventSocket = socket;
                    sentry.sessionType = -1;
                    this.server.sessions.add(sentry);
                }
                // The newest reverse socket also becomes the server-wide default event socket.
                this.server.defaultEventSocket = socket;

                mainServer.sendResponse(socket, response);
            } else if (request.getHeader("X-Apple-Purpose").equalsIgnoreCase("event")) {
                boolean find = false;
                if (this.server.sessions.size() > 0) {
                    for (int i = 0; i < this.server.sessions.size(); i++) {
                        if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                            find = true;
                            if (this.server.sessions.get(i).eventSocket == null) {
                                this.server.sessions.get(i).eventSocket = socket;
                                int nport = this.server.sessions.get(i).eventSocket.getPort();
                                break;
                            } else if (!this.server.sessions.get(i).eventSocket.isClosed()) {//new socket
                                this.server.sessions.get(i).eventSocket = socket;
                                int port = this.server.sessions.get(i).eventSocket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            } else if (this.server.sessions.get(i).eventSocket.isClosed()) {
                                this.server.sessions.get(i).eventSocket = socket;
                                this.server.sessions.get(i).sessionId = sessionId;

                                int port = this.server.sessions.get(i).eventSocket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            }
                        }
                    }
                    if (!find) {
                        ClientSession sentry = new ClientSession();
                        sentry.sessionId = sessionId;
                        sentry.eventSocket = socket;
                        sentry.sessionType = -1;
                        this.server.sessions.add(sentry);
                    }
                } else {
                    ClientSession sentry = new ClientSession();
                    sentry.sessionId = sessionId;
                    sentry.eventSocket = socket;
                    sentry.sessionType = -1;
                    this.server.sessions.add(sentry);
                }
                this.server.defaultEventSocket = socket;
                mainServer.sendResponse(socket, response);
            } else if (request.getHeader("X-Apple-Purpose").equalsIgnoreCase(ServiceConstants.PURPOSE_SLIDESHOW)) {
                // The list is filled lazily with three empty slots so that set() below has valid
                // indexes.
                if (this.server.connections.size() == 0) {
                    //for three
                    this.server.connections.add(null);
                    this.server.connections.add(null);
                    this.server.connections.add(null);
                }
                // Round-robin slot: with connectionCount at 2 the socket goes into slot 2 and the
                // count wraps to (2 + 1) % 3 = 0, so a fourth socket replaces the first.
                this.server.connections.set(this.server.connectionCount, socket);
                this.server.connectionCount += 1;
                this.server.connectionCount %= 3;
                mainServer.setSlideshowActive(this.server, true);

                mainServer.sendResponse(socket, response);

                // Only the first entry with this ID is marked as a slideshow.
                for (int i = 0; i < this.server.sessions.size(); i++) {
                    if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                        this.server.sessions.get(i).sessionType = SessionType.SLIDESHOW;
                        break;
                    }
                }

                Logger.info("Server", "Accepting..." + socket.getPort());
                // From here this thread stays on the reverse socket and receives slides; 1448
                // bytes is the most one header block may take.
                byte[] bbuff = new byte[1448];
                int count = 0;
                int offset = 0;
                HttpRequest subRequest = null;

                try {
                    InputStream sis = socket.getInputStream();
                    // Reads one byte per call so no byte past the header terminator is consumed;
                    // the body is then read separately by its declared length.
                    while ((count = sis.read(bbuff, offset, 1)) != -1) {
                        if (socket.isClosed()) {
                            return;
                        }

                        offset += count;
                        // The whole buffer is decoded on each byte; the bytes after the written
                        // part stay zero, so only real data can form the terminator.
                        String text = new String(bbuff);
                        if (text.indexOf("\r\n\r\n") >= 0) {
                            subRequest = new HttpRequest(bbuff, offset);
                            // Clears the buffer so the next header search cannot find the old
                            // terminator.
                            Arrays.fill(bbuff, (byte) 0);

                            firstLine = subRequest.getFirstLine();

                            // Slides arrive as replies to requests sent on this channel; any other
                            // first line ends the slideshow with a STOPPED event.
                            if (firstLine.startsWith("HTTP/1.1 200 OK") == true) {

                                String contentLengthStr = subRequest.getHeader("Content-Length");
                                // A missing or non-numeric length throws NumberFormatException,
                                // which neither catch below takes, so it leaves handleRequest and
                                // ends the run() loop.
                                int contentLength = Integer.valueOf(contentLengthStr);
                                // A slide larger than 64 MiB is refused before any buffer is
                                // allocated: the pending task is removed and a STOPPED event sent.
                                if (contentLength > MAX_BODY_LENGTH) {
                                    if (this.server.handler != null) {
                                        this.server.handler.removeCallbacks(this.server.pendingTask);
                                    }
                                    mainServer.postSlideshowEvent(this.server, PlaybackState.STOPPED, sessionId);
                                    return;
                                }
                                // A zero-length reply has no slide; the offset reset below then
                                // readies the next header.
                                if (contentLength > 0) {
                                    int currentReadByteCount = 0;
                                    int bytesRead;
                                    byte[] binaryBody = new byte[contentLength];

                                    while (true) {
                                        // Each read asks only for the bytes still missing, so the
                                        // loop never writes past contentLength.
                                        bytesRead = sis.read(binaryBody, currentReadByteCount, contentLength - currentReadByteCount);
                                        if (bytesRead != -1 && !socket.isClosed()) {
                                            currentReadByteCount += bytesRead;

                                            if (currentReadByteCount >= contentLength) {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }

                                    // A stream that ended or closed before the full body counts as
                                    // failure, with the same cancel-and-stop steps as an oversized
                                    // slide.
                                    if (currentReadByteCount != contentLength) {
                                        if (this.server.handler != null) {
                                            this.server.handler.removeCallbacks(this.server.pendingTask);
                                        }
                                        mainServer.postSlideshowEvent(this.server, PlaybackState.STOPPED, sessionId);
                                        return;
                                    }

                                    try {
                                        // The slide is a property-list dictionary whose "data"
                                        // entry holds the image bytes; a parse or cast failure is
                                        // printed and the next reply is awaited.
                                        NSDictionary plist = (NSDictionary) PropertyListParser.parse(binaryBody);
                                        NSData image = (NSData) plist.get("data");
                                        plist.get("info");
                                        byte[] imageByte = image.bytes();
                                        // A name-based UUID depends only on the bytes, so the same
                                        // image sent twice maps to the same cache file and
                                        // overwrites it.
                                        UUID uuid = UUID.nameUUIDFromBytes(imageByte);
                                        String indexId = uuid.toString() + ".jpg";
                                        // Uses the display action, so the slide is shown at once
                                        // and counted as the next asset.
                                        saveImage(sessionId, imageByte, "com.hpplaysdk.photo.C_IMAGE", indexId, "displayCached");
                                        mainServer.postSlideshowEvent(this.server, PlaybackState.PLAYING, sessionId);
                                        this.server.lastAssetId += 1;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // Restarts header collection at the start of the buffer for the
                                // next reply.
                                offset = 0;
                            } else {
                                if (this.server.handler != null) {
                                    this.server.handler.removeCallbacks(this.server.pendingTask);
                                }
                                mainServer.postSlideshowEvent(this.server, PlaybackState.STOPPED, sessionId);
                                return;
                            }
                        } else if (offset >= 1448) {
                            return;
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (this.server.handler != null) {
                        this.server.handler.removeCallbacks(this.server.pendingTask);
                    }
                    return;
                } catch (NullPointerException ex2) {
                    if (this.server.handler != null) {
                        this.server.handler.removeCallbacks(this.server.pendingTask);
                    }
                    ex2.printStackTrace();
                    return;
                }
            } else {
                // Any other purpose value is refused; the pending slideshow task is dropped before
                // the bad-request reply.
                if (this.server.handler != null) {
                    this.server.handler.removeCallbacks(this.server.pendingTask);
                }
                mainServer.sendBadRequest(this.server, socket);
            }
        } else if (firstLine.startsWith("POST /scrub?position=")) {
            Pattern pos = Pattern.compile("POST /scrub\\?position=([0-9\\.]+) HTTP/1.1");
            Matcher matcher = pos.matcher(firstLine);
            // Only digits and dots are captured; "POST /scrub?position=12.5 HTTP/1.1" becomes 12.5
            // × 1000 = 12500 ms, and a value the float parser rejects is ignored silently.
            if (matcher.find()) {
                String volumeString = matcher.group(1);
                try {
                    //change second to millisecond
                    int intVolume = (int) (Float.valueOf(volumeString) * 1000);

                    this.control.seekTo(sessionId, intVolume);
                } catch (NumberFormatException nfe) {
                }
            }
            // The reply is OK even when the line did not match the pattern and no seek happened.
            mainServer.sendOk(this.server, socket);
        } else {
            if (firstLine.startsWith("POST /play")) {
                // Marks this connection as a video player, so the end of run() stops the session
                // when the socket closes.
                this.playing = true;
                this.sessionType = 0;

                // Only the first entry with this session ID is marked as video (type 0).
                for (int i = 0; i < this.server.sessions.size(); i++) {
                    if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                        this.server.sessions.get(i).sessionType = 0;
                        break;
                    }
                }
                // Waits up to one second and then up to 51 more polls of 100 ms, about 5.1 s,
                // while a previous mirror or audio session still reports playing, then clears the
                // hold flags.
                if (multiDevice) {
                    String readyIp = socket.getInetAddress().getHostAddress();
                    if (!lastDeviceIp.equals(readyIp)) {
                        Logger.info("Server", "got new device connected, with ip = " + readyIp);
                        deviceSwitching = true;
                        if (this.server.sessionState.playing) {
                            mirrorOnHold = true;
                        }
                        if (audioOn) {
                            audioOnHold = true;
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                        }

                        int avWaiting = 0;
                        while ((this.server.sessionState.playing) || (audioOn)) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex) {
                            }
                            avWaiting++;
                            if (avWaiting > 50) {
                                break;
                            }
                        }
                        audioOnHold = false;
                        mirrorOnHold = false;
                        deviceSwitching = false;
                        currentUrl = null;
                        Logger.info("Server", "Current Video Session Ended");
                    }
                } else if (this.server.sessionState.playing) {
                }
                // A refused request gets only the challenge authenticate already sent; the return
                // after the block skips every other reply.
                boolean result = authenticate(socket, request);
                if (result) {
                    String[] startPositionArray = headText.split("Content-Location: ");
                    if (startPositionArray.length > 1) {
                        startPositionArray = startPositionArray[1].split("Start-Position: ");
                        if (startPositionArray.length > 1) {
                            requestPath = startPositionArray[0].trim();
                            // The pattern can match an empty string when the value starts with a
                            // non-digit; Float.valueOf("") then throws and startupTime falls back
                            // to 0.
                            Pattern pattern = Pattern.compile("(\\d*\\.?\\d*)");
                            Matcher config = pattern.matcher(startPositionArray[1].trim());
                            if (config.find()) {
                                try {
                                    this.server.startupTime = Float.valueOf(config.group(0)).floatValue();
                                } catch (NumberFormatException e) {
                                    Logger.error("get start positon error: ", e.getMessage());
                                    this.server.startupTime = 0.0F;
                                }
                            }
                        }
                    } else {
                        // Without a Content-Location line the body is read as a binary property
                        // list, and RequestParser supplies the URL and start position.
                        String header = request.getContentType();
                        if ((header != null) && (header.toLowerCase().startsWith("application/x-apple-binary-plist"))) {

                            RequestParser parser = new RequestParser("play", request.getRawBytes());

                            requestPath = parser.url;
                            this.server.startupTime = parser.startPosition;
                        }
                    }

                    // No URL was found in either form; the client still gets OK but nothing is
                    // played.
                    if (requestPath.equals("")) {
                        Logger.error("Server", "Invalid Url");

                        mainServer.sendOk(this.server, socket);
                        return;
                    }
                    // Loopback URLs are only logged here; they are rewritten just below whatever
                    // the log says.
                    if (((requestPath.startsWith("http://localhost")) || (requestPath.contains("http://127.0.0.1"))) && (!requestPath.contains("host=cache.m.iqiyi.com")) && (!requestPath.contains("host=metan.video.qiyi.com"))) {
                        if ((requestPath.contains("/play?enc=base64&url=")) && (requestPath.contains("&params="))) {
                            Logger.error("Server", "LeTV");
                        } else {

                            Logger.error("Server", "Invalid Url");
                        }
                    }
                    requestPath = requestPath.replace("http://localhost", "http://" + socket.getInetAddress().getHostAddress());
                    requestPath = requestPath.replace("http://127.0.0.1", "http://" + socket.getInetAddress().getHostAddress());
                    if ((requestPath.startsWith("http://" + socket.getInetAddress().getHostAddress())) && (requestPath.contains("host=cache.m.iqiyi.com"))) {
                        int spos = requestPath.indexOf("/", 7);
                        requestPath = requestPath.substring(spos);
                        requestPath = "http://cache.m.iqiyi.com" + requestPath;
                    } else if ((requestPath.startsWith("http://" + socket.getInetAddress().getHostAddress())) && (requestPath.contains("host=metan.video.qiyi.com"))) {
                        int spos = requestPath.indexOf("/", 7);
                        requestPath = requestPath.substring(spos);
                        requestPath = "http://metan.video.qiyi.com" + requestPath;
                    }

                    // A HostLookupThread is started on the final URL and runs alongside the rest
                    // of this handler.
                    new HostLookupThread(this, requestPath).start();
                    // sessionState.muted is set true when a URL is handed to the player and
                    // cleared on stop, so here it means a previous video is still loaded; that
                    // video is stopped, a STOPPED event sent to its socket, and the thread waits
                    // 1.5 s, then 1 s more if the flag is still set.
                    if (this.server.sessionState.muted) {
                        mainServer.postEvent(this.server, PlaybackState.STOPPED, ServiceConstants.CATEGORY_VIDEO, PlaybackState.STOPPED, this.server.getSessionSocket(this.server.activeSessionId), this.server.activeSessionId);
                        this.control.stop(this.server.activeSessionId);
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (this.server.sessionState.muted) {
                            this.control.stop(this.server.activeSessionId);
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Counts playback starts on the shared server.
                    this.server.sessionNumber += 1;

                    String lastHeadName = requestPath.toLowerCase();

                    placeholderText = socket.getInetAddress().getHostAddress();

                    // The preference is stored as a string with "1" as default; a non-numeric
                    // stored value makes parseInt throw.
                    int cacheType = Integer.parseInt(this.server.preferences.getString("happyplay_enable_video_cache_select_preference", "1"));
                    this.server.activeSessionId = sessionId;

                    // The URL is saved before playlist rewriting, so currentUri keeps the address
                    // the client sent, with loopback replaced.
                    this.server.currentUri = requestPath;

                    Logger.info("Server", "player session->" + sessionId);
                    Logger.info("Server", "old url->" + requestPath);

                    // Only URLs pointing back at the sender pass through rewritePlaylist; other
                    // hosts go to the player unchanged.
                    if (requestPath.toLowerCase().startsWith("http://" + placeholderText)) {
                        requestPath = this.server.rewritePlaylist(requestPath, socket.getInetAddress().getHostAddress());
                    }
                    // Playback state is reset for the new video: position zero, not paused, and
                    // muted set to show that a video is loaded.
                    this.server.sessionState.remoteAddress = requestPath;
                    this.server.sessionState.positionMs = 0;
                    this.server.sessionState.paused = false;
                    lastDeviceIp = placeholderText;
                    this.server.sessionState.muted = true;

                    this.control.setVideoUrl(sessionId, requestPath, this.server.startupTime, "AIRPLAY", this.server.clientName, this.server.airPlayEventListener);
                    if (sessionId.endsWith("00000000-0000-0000-0000-000000000000")) {
                        this.server.sessionState.paused = true;
                        this.control.play(sessionId);
                    } else if (requestPath.toLowerCase().contains(".youku.com/")) {
                        this.server.sessionState.paused = true;
                        this.control.play(sessionId);
                    }
                    // Records the video statistics event and replies OK only after the URL has
                    // been handed to the control.
                    Properties ps = new Properties();
                    ps.setProperty("type", "video");
                    StatService.trackCustomKVEvent(this.server.appContext, "airplay", ps);
                    mainServer.sendOk(this.server, socket);
                }

                return;
            }
            // Pause request; the thread sleeps 500 ms after pausing so the OK reply follows the
            // player's state change.
            if (firstLine.startsWith("POST /rate?value=0.000000")) {

                for (int i = 0; i < this.server.sessions.size(); i++) {
                    if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                        this.server.sessions.get(i);
                        break;
                    }
                }

                this.control.pause(sessionId);
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                mainServer.sendOk(this.server, socket);
                return;
            }
            // Both branches call play and wait 500 ms; the only difference is that the paused flag
            // is set to true when it was false.
            if (firstLine.startsWith("POST /rate?value=1.000000")) {
                if (this.server.sessionState.paused == false) {
                    this.server.sessionState.paused = true;
                    this.control.play(sessionId);
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    this.control.play(sessionId);
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                mainServer.sendOk(this.server, socket);
            } else {
                // Ends what this connection started: photo sessions go to stopSession, video
                // sessions are stopped through the control, and the session entry's type returns
                // to -1.
                if (firstLine.startsWith("POST /stop HTTP/1.1")) {
                    Logger.info("Server", "STOP,mSessionType= " + this.sessionType);
                    this.server.clientName = "";
                    if (this.sessionType == SessionType.PHOTO) {
                        mainServer.stopSession(this.server, SessionType.PHOTO, sessionId);
                    }
                    // With multiDevice set, the flags are cleared for every session type;
                    // otherwise only a video stop clears them, and waits 500 ms before replying.
                    if (multiDevice) {
                        if (this.sessionType == 0) {
                            for (int i = 0; i < this.server.sessions.size(); i++) {
                                if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                    this.server.sessions.get(i).sessionType = -1;
                                    break;
                                }
                            }
                            this.control.stop(sessionId);
                        }
                        this.server.sessionState.paused = false;
                        this.server.sessionState.durationMs = 0;
                        this.server.sessionState.muted = false;
                    } else if (this.sessionType == 0) {
                        for (int i = 0; i < this.server.sessions.size(); i++) {
                            if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            }
                        }
                        boolean bSyncpb = this.server.preferences.getBoolean("happyplay_enable_sync_to_device", false);
                        this.control.stop(sessionId);

                        this.server.sessionState.muted = false;
                        this.server.sessionState.paused = false;

                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException ex) {
                        }
                    }
                    // currentUri is cleared for every stop, whatever the session type.
                    this.server.currentUri = "";
                    mainServer.sendOk(this.server, socket);
                } else {
                    // Photo upload; a request that HttpRequest reports invalid also enters this
                    // branch.
                    if ((firstLine.startsWith("PUT /photo HTTP/1.1")) || (!request.isValid())) {
                        Properties ps = new Properties();
                        ps.setProperty("type", "picture");
                        StatService.trackCustomKVEvent(this.server.appContext, "airplay", ps);

                        this.sessionType = SessionType.PHOTO;
                        for (int i = 0; i < this.server.sessions.size(); i++) {
                            if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                this.server.sessions.get(i).sessionType = SessionType.PHOTO;
                                break;
                            }
                        }
                        if (multiDevice) {
                            String readyIp = socket.getInetAddress().getHostAddress();

                            if (!lastDeviceIp.equals(readyIp)) {
                                Logger.info("Server", "got new device connected, with ip = " + readyIp);
                                deviceSwitching = true;
                                if (this.server.sessionState.playing) {
                                    mirrorOnHold = true;
                                }
                                if (audioOn) {
                                    audioOnHold = true;
                                }
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException ex) {
                                }

                                int avWaiting = 0;
                                while ((this.server.sessionState.playing) || (audioOn)) {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (InterruptedException ex) {
                                    }
                                    avWaiting++;
                                    if (avWaiting > 50) {
                                        break;
                                    }
                                }
                                audioOnHold = false;
                                mirrorOnHold = false;
                                deviceSwitching = false;
                                currentUrl = null;
                                Logger.info("Server", "Current Video Session Ended");
                            }
                        }
                        // A loaded video is stopped before the photo is shown, with a one-second
                        // wait for the player to release the screen.
                        if (this.server.sessionState.muted) {
                            this.control.stop(this.server.activeSessionId);
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                            }
                        }
                        // Set before saveImage so the photo can go out as a broadcast when a
                        // viewer is connected.
                        this.server.sessionState.ready = true;

                        this.server.activeSessionId = sessionId;
                        // The asset action header chooses display or cache-only; without it the
                        // photo is displayed.
                        String strMode = request.getHeader("X-Apple-AssetAction");
                        if (null == strMode) {
                            strMode = "displayCached";
                        }
                        int contentLength = 0;
                        String assetId = request.getHeader("X-Apple-AssetKey");
                        // An absent length means zero; a non-numeric one becomes -1 and, like
                        // anything over 64 MiB, gets a bad-request reply before any allocation.
                        String contentLengthStr = request.getHeader("Content-Length");
                        if (contentLengthStr != null) {
                            try {
                                contentLength = Integer.parseInt(contentLengthStr);
                            } catch (NumberFormatException ex) {
                                contentLength = -1;
                            }
                        }
                        if (contentLength < 0 || contentLength > MAX_BODY_LENGTH) {
                            mainServer.sendBadRequest(this.server, socket);
                            return;
                        }

                        // The client's asset key becomes the cache file name, which saveImage
                        // checks against the cache folder.
                        if (assetId != null) {
                            assetId += ".jpg";
                        }

                        // A bodiless upload asks to show an image already cached under the key;
                        // saveImage skips the write and only announces it.
                        if (contentLength == 0) {
                            saveImage(sessionId, null, "com.hpplaysdk.photo.P_IMAGE", assetId, strMode);
                            mainServer.sendOk(this.server, socket);
                            return;
                        }
                        // run() passes a photo request on before its body is complete, so the part
                        // that came with the header is copied first and the rest is read from the
                        // socket here.
                        byte[] content = new byte[contentLength];
                        System.arraycopy(request.getRawBytes(), 0, content, 0, request.getBodyLength());

                        int received = request.getBodyLength();
                        try {
                            InputStream sis = socket.getInputStream();
                            while (true) {
                                // Each read asks only for the missing bytes; the loop ends on end
                                // of stream, a closed socket, or a full body, and any unread tail
                                // stays zero.
                                int read = sis.read(content, received, contentLength - received);
                                if (read == -1 || socket.isClosed()) {
                                    break;
                                }
                                received += read;
                                if (received < contentLength)
                                    continue;
                                else
                                    break;
                            }

                        } catch (IOException ex) {
                            // A read error replies bad request, posts a STOPPED event and closes
                            // the socket, which also ends run()'s loop.
                            Logger.error("Server", "Read Photo Stream Error! error message is " + ex.getMessage() + "\n" + socket.getPort());

                            mainServer.sendBadRequest(this.server, socket);
                            mainServer.postStopEvent(this.server, PlaybackState.STOPPED, sessionId);
                            try {
                                socket.close();
                                return;
                            } catch (IOException ex2) {
                                ex2.printStackTrace();
                                return;
                            }
                        }

                        // Without an asset key the name comes from a UUID of the bytes, so
                        // identical photos share one cache file.
                        if (assetId == null) {
                            UUID uuid = UUID.nameUUIDFromBytes(content);
                            assetId = uuid.toString() + ".jpg";
                        }

                        // Authentication runs after the whole body is read, so a challenge reply
                        // is not mixed with unread body bytes on the stream.
                        boolean result = authenticate(socket, request);
                        if (result) {
                            // Only the two known modes save the image; any other mode still gets
                            // OK but nothing is stored.
                            if (strMode.equals("displayCached")) {
                                saveImage(sessionId, content, "com.hpplaysdk.photo.C_IMAGE", assetId, strMode);
                            } else if (strMode.equals("cacheOnly")) {
                                saveImage(sessionId, content, "com.hpplaysdk.photo.N_IMAGE", assetId, strMode);
                            }

                            mainServer.sendOk(this.server, socket);
                            this.server.sessionState.ready = true;
                        }
                    } else if (firstLine.startsWith("POST /authorize HTTP/1.1")) {
                        // Authorization and setup requests are logged and always refused.
                        mainServer.logAuthorizeRequest(this.server);

                        Logger.error("Server", "authorize message is" + firstLine);
                        mainServer.sendBadRequest(this.server, socket);
                    } else if (firstLine.startsWith("POST /fp-setup")) {
                        Logger.error("Server", "fairplay message is" + firstLine);
                        mainServer.sendBadRequest(this.server, socket);
                    } else if (firstLine.startsWith("PUT /setProperty?forwardEndTime HTTP/1.1")) {
                        mainServer.sendNoErrorReply(this.server, socket);
                    } else if (firstLine.startsWith("PUT /setProperty?selectedMediaArray HTTP/1.1")) {
                        mainServer.sendNoErrorReply(this.server, socket);
                    } else if (firstLine.startsWith("PUT /setProperty?reverseEndTime HTTP/1.1")) {
                        mainServer.sendNoErrorReply(this.server, socket);
                    } else if (firstLine.startsWith("PUT /setProperty")) {
                        mainServer.sendNoErrorReply(this.server, socket);
                    } else if (firstLine.startsWith("POST /action HTTP/1.1")) {
                        // An action with no raw body is just acknowledged.
                        if (request.getRawBytes() == null) {
                            mainServer.sendOk(this.server, socket);
                        } else {
                            RequestParser parser = new RequestParser("action", request.getRawBytes());

                            Logger.info("Server", "pl.mtype \n" + parser.action);

                            // Playlist removal follows the same steps as a stop request, with the
                            // video branch also zeroing durationMs.
                            if (parser.action.equals("playlistRemove")) {
                                this.server.clientName = "";
                                if (this.sessionType == SessionType.PHOTO) {
                                    mainServer.stopSession(this.server, SessionType.PHOTO, sessionId);
                                }
                                if (multiDevice) {
                                    if (this.sessionType == 0) {
                                        for (int i = 0; i < this.server.sessions.size(); i++) {
                                            if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                                this.server.sessions.get(i).sessionType = -1;
                                                break;
                                            }
                                        }
                                        this.control.stop(sessionId);
                                        this.server.sessionState.paused = false;
                                        this.server.sessionState.muted = false;
                                    }
                                } else {
                                    if (this.sessionType == 0) {
                                        this.server.sessionState.durationMs = 0;

                                        for (int i = 0; i < this.server.sessions.size(); i++) {
                                            if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                                this.server.sessions.get(i).sessionType = -1;
                                                break;
                                            }
                                        }

                                        boolean bSyncpb = this.server.preferences.getBoolean("happyplay_enable_sync_to_device", false);
                                        if (bSyncpb) {
                                            this.control.stop(sessionId);
                                            this.server.sessionState.paused = false;
                                            this.server.sessionState.muted = false;
                                        } else {
                                            this.control.stop(sessionId);

                                            this.server.sessionState.paused = false;
                                            this.server.sessionState.muted = false;
                                        }
                                    }

                                    try {
                                        Thread.sleep(500L);
                                    } catch (InterruptedException ex) {
                                    }
                                }
                                this.server.currentUri = "";
                            } else if (parser.action.equals("playlistInsert")) {
                                // An insert with an empty URL does nothing but reply OK below.
                                if (!parser.url.equals("")) {
                                    requestPath = parser.url;
                                    // Same loopback handling as a play request; the unchanged URL
                                    // is stored first as currentUri.
                                    if (((requestPath.startsWith("http://localhost")) || (requestPath.contains("http://127.0.0.1"))) && (!requestPath.contains("host=cache.m.iqiyi.com")) && (!requestPath.contains("host=metan.video.qiyi.com"))) {
                                        if ((requestPath.contains("/play?enc=base64&url=")) && (requestPath.contains("&params="))) {
                                            Logger.info("Server", "LeTV");
                                        } else {
                                            Logger.error("Server", "Invalid Url");

                                            Logger.info("Server", "Change Url from 127.0.0.1 to ip");
                                        }
                                    }
                                    this.server.currentUri = requestPath;
                                    requestPath = requestPath.replace("http://localhost", "http://" + socket.getInetAddress().getHostAddress());
                                    requestPath = requestPath.replace("http://127.0.0.1", "http://" + socket.getInetAddress().getHostAddress());

                                    if ((requestPath.startsWith("http://" + socket.getInetAddress().getHostAddress())) && (requestPath.contains("host=cache.m.iqiyi.com"))) {
                                        int spos = requestPath.indexOf("/", 7);
                                        requestPath = requestPath.substring(spos);
                                        requestPath = "http://cache.m.iqiyi.com" + requestPath;
                                    } else if ((requestPath.startsWith("http://" + socket.getInetAddress().getHostAddress())) && (requestPath.contains("host=metan.video.qiyi.com"))) {
                                        int spos = requestPath.indexOf("/", 7);
                                        requestPath = requestPath.substring(spos);
                                        requestPath = "http://metan.video.qiyi.com" + requestPath;
                                    }

                                    new HostLookupThread(this, requestPath).start();

                                    // Unlike play, this path clears muted and paused at once
                                    // before waiting, and clears them again after the second stop.
                                    if (this.server.sessionState.muted) {
                                        mainServer.postEvent(this.server, PlaybackState.STOPPED, ServiceConstants.CATEGORY_VIDEO, PlaybackState.STOPPED, this.server.getSessionSocket(this.server.activeSessionId), this.server.activeSessionId);

                                        this.server.sessionState.muted = false;
                                        this.control.stop(this.server.activeSessionId);

                                        this.server.sessionState.paused = false;

                                        try {
                                            Thread.sleep(1500L);
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                        }
                                        if (this.server.sessionState.muted) {
                                            this.control.stop(this.server.activeSessionId);
                                            this.server.sessionState.muted = false;
                                            this.server.sessionState.paused = false;
                                            try {
                                                Thread.sleep(1000L);
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }

                                    placeholderText = socket.getInetAddress().getHostAddress();

                                    this.server.activeSessionId = sessionId;

                                    Logger.info("Server", "old url->" + requestPath);

                                    if (requestPath.toLowerCase().startsWith("http://" + placeholderText)) {
                                        requestPath = this.server.rewritePlaylist(requestPath, placeholderText);
                                    }
                                    this.server.sessionNumber += 1;

                                    Logger.info("Server", "new url->" + requestPath);
                                    this.server.sessionState.remoteAddress = requestPath;
                                    this.server.sessionState.paused = false;
                                    // Start position comes from the parsed action body; the URL
                                    // the client sent becomes currentUri again after rewriting.
                                    this.server.startupTime = parser.startPosition;

                                    this.server.currentUri = parser.url;
                                    // A LOADING event goes to the socket registered for this
                                    // session before the player is given the URL.
                                    mainServer.postEvent(this.server, PlaybackState.LOADING, ServiceConstants.CATEGORY_VIDEO, null, this.server.getSessionSocket(sessionId), sessionId);

                                    // Playback is started at once after the URL is set, without
                                    // waiting for a rate request.
                                    this.server.sessionState.paused = true;
                                    this.server.sessionState.muted = true;
                                    this.control.setVideoUrl(sessionId, requestPath, this.server.startupTime, "AIRPLAY", this.server.clientName, this.server.airPlayEventListener);
                                    this.control.play(sessionId);

                                    Properties ps = new Properties();
                                    ps.setProperty("type", "video");
                                    StatService.trackCustomKVEvent(this.server.appContext, "airplay", ps);
                                }
                            } else {
                                // Other actions are only logged; every action that gets here
                                // receives OK.
                                Logger.error("Server", "To Do ...");
                            }
                            mainServer.sendOk(this.server, socket);
                        }
                    } else if (firstLine.startsWith("POST /getProperty?playbackAccessLog HTTP/1.1")) {
                        // The access log is looked up by the session-ID header of this request.
                        mainServer.sendPlaybackAccessLog(this.server, socket, request.getHeader("X-Apple-Session-ID"));
                    } else if (firstLine.startsWith("POST /getProperty?playbackErrorLog HTTP/1.1")) {
                        mainServer.sendNoErrorResponse(this.server, socket);
                    } else if (firstLine.startsWith("POST /volume?volume=")) {
                        // Only digits and dots are captured; the value goes on as a string, and OK
                        // is sent even when the line does not match.
                        Pattern volumePattern = Pattern.compile("POST /volume\\?volume=([0-9\\.]+) HTTP/1.1");
                        Matcher volumeMatcher = volumePattern.matcher(firstLine);
                        if (volumeMatcher.find()) {
                            String volume = volumeMatcher.group(1);

                            mainServer.broadcastControl(this.server, "volume", volume, sessionId);
                        }
                        mainServer.sendOk(this.server, socket);
                    } else if ((firstLine.startsWith("GET")) || (firstLine.startsWith("POST")) || (firstLine.startsWith("PUT"))) {
                        Logger.error("Server", "not handle message is \n" + firstLine);
                        mainServer.sendOk(this.server, socket);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the request may go on and false after a challenge has been written to the
     * socket. With the screen-password preference on, a four-digit code shown on screen is the
     * digest secret; otherwise the pin from jdns is, and no pin means no check. A device that last
     * passed the check gets through at once until another device challenges.
     */
    private boolean authenticate(Socket socket, HttpRequest request) {
        boolean result = true;
        String deviceId;
        if (this.server.preferences.getBoolean("happyplay_use_screenpassword", false)) {
            deviceId = request.getHeader("X-Apple-Device-ID");
            if (deviceId == null) {
                // A device without an ID header is keyed by a fixed prefix plus its IP address, so
                // devices behind one address share an entry.
                deviceId = "0x12345678" + socket.getInetAddress().getHostAddress();
            }
            // Only the device that last passed the check is let through without credentials; any
            // other device falls through to a fresh check.
            if (this.server.authorized == true) {
                if (this.server.clientId.equals(deviceId) == false) {
                    ;
                } else {
                    return true;
                }
            }
            String Authorization = request.getHeader("Authorization");

            // No credentials: a new device gets a new code at once; the same device gets a new
            // code only after timeoutMs have passed since the last one.
            if (Authorization == null) {
                if (this.server.clientId.equals(deviceId) == false) {
                    this.server.clientId = deviceId;
                    Random rnd = new SecureRandom();
                    // Four independent digits 0-9 joined as text, so leading zeros stay, for
                    // example "0427"; 10,000 codes in all.
                    this.server.password = ("" + rnd.nextInt(10) + rnd.nextInt(10) + rnd.nextInt(10) + rnd.nextInt(10));
                    this.server.passwordTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - this.server.passwordTime > this.server.sessionState.timeoutMs) {
                        Random rnd = new SecureRandom();
                        this.server.password = ("" + rnd.nextInt(10) + rnd.nextInt(10) + rnd.nextInt(10) + rnd.nextInt(10));
                        this.server.passwordTime = System.currentTimeMillis();
                    }
                }
                // Authorization is withdrawn before the challenge goes out, and the code is shown
                // on screen for 30,000 ms.
                String header = mainServer.generateSessionToken(this.server);
                String response = this.server.plistResponder.buildAuthChallenge("AirPlay", header);
                this.server.authorized = false;
                mainServer.sendResponse(socket, response);
                this.server.sessionState.remoteControl.onScreenCodeShow(this.server.password, 30000);

                result = false;
            } else {
                // Digest check: the method and URI come from the first header line, for example
                // "POST /play HTTP/1.1\r\n" gives "POST" and "/play", and the expected header is
                // rebuilt with the current code.
                Map<String, String> info = DigestAuth.parseDigestParams(Authorization);
                String headText = request.getHeaderText();
                Pattern pattern = Pattern.compile("^(\\w+)\\W(.+)\\WHTTP/(.+)\r\n");
                Matcher matcher = pattern.matcher(headText);
                String command = "";
                String uri = "";

                if (matcher.find()) {
                    command = matcher.group(1);
                    uri = matcher.group(2);
                }

                String generated = DigestAuth.buildDigestHeader(info, this.server.password, command, uri);
                // The rebuilt header must equal the client's Authorization header exactly; any
                // mismatch sends a new challenge and authorization stays off.
                if (generated.equals(request.getHeader("Authorization")) == false) {
                    String header = mainServer.generateSessionToken(this.server);
                    this.server.authorized = false;
                    String response = this.server.plistResponder.buildAuthChallenge("AirPlay", header);
                    mainServer.sendResponse(socket, response);

                    result = false;
                } else {
                    // Success remembers this device as the authorized client and removes the
                    // on-screen code.
                    this.server.authorized = true;
                    this.server.clientId = deviceId;
                    this.server.sessionState.remoteControl.onScreenCodeDispose(this.server.password);
                }
            }
        } else {
            String pin = this.server.jdns.getAirPlayPasswordFromBonjour();
            // A null or empty pin means no protection, so every request passes.
            if ((pin == null) || (pin.equals(""))) {
                return true;
            }
            deviceId = request.getHeader("X-Apple-Device-ID");
            if (deviceId == null) {
                deviceId = "0x12345678" + socket.getInetAddress().getHostAddress();
            }
            if (this.server.authorized == true) {
                if (this.server.clientId.equals(deviceId) == false) {
                    ;
                } else {
                    return true;
                }
            }
            boolean isAuthorized = false;
            int deviceFound = 0;
            int foundIndex = 0;
            int i = 0;

            // Scans every stored device; the loop does not stop at a match, so with duplicate IDs
            // the last entry decides.
            for (; i < this.server.clientList.size(); i++) {
                DeviceAuth auth = (DeviceAuth) this.server.clientList.get(i);
                if (deviceId.equals(auth.id)) {
                    isAuthorized = auth.authorized;
                    deviceFound = 1;
                    foundIndex = i;
                }
            }

            if (!isAuthorized) {
                // a new device is appended, so its index is the list size counted above
                if (deviceFound == 0) {
                    DeviceAuth device = new DeviceAuth();
                    device.id = deviceId;
                    this.server.clientList.add(device);
                } else {
                    i = foundIndex;
                }
                if ((!pin.equals("")) && (!isAuthorized)) {
                    // Pin mode works like screen-code mode, except that no code is generated and
                    // each device's result is also kept on its own list entry.
                    String lpdiUrl = request.getHeader("Authorization");
                    if (lpdiUrl == null) {
                        String header = mainServer.generateSessionToken(this.server);
                        String response = this.server.plistResponder.buildAuthChallenge("AirPlay", header);
                        mainServer.sendResponse(socket, response);

                        ((DeviceAuth) this.server.clientList.get(i)).authorized = false;
                        this.server.authorized = false;
                        this.server.clientId = deviceId;
                    } else {
                        Map<String, String> info = DigestAuth.parseDigestParams(lpdiUrl);
                        String headText = request.getHeaderText();
                        Pattern pattern = Pattern.compile("^(\\w+)\\W(.+)\\WHTTP/(.+)\r\n");
                        Matcher matcher = pattern.matcher(headText);
                        String command = "";
                        String uri = "";

                        if (matcher.find()) {
                            command = matcher.group(1);
                            uri = matcher.group(2);
                        }
                        // Same digest rebuild as in screen-code mode, with the pin as the secret.
                        String generated = DigestAuth.buildDigestHeader(info, pin, command, uri);
                        if (!generated.equals(request.getHeader("Authorization"))) {
                            String header = mainServer.generateSessionToken(this.server);
                            String response = this.server.plistResponder.buildAuthChallenge("AirPlay", header);
                            mainServer.sendResponse(socket, response);

                            ((DeviceAuth) this.server.clientList.get(i)).authorized = false;
                            this.server.authorized = false;
                            this.server.clientId = deviceId;
                        } else {
                            request.getHeader("Authorization");
                            ((DeviceAuth) this.server.clientList.get(i)).authorized = true;
                            this.server.clientId = deviceId;
                            this.server.authorized = true;
                        }
                    }
                }
                // Returns the flag just stored on the device's entry, so success in this call is
                // reported by the list entry itself.
                return ((DeviceAuth) this.server.clientList.get(i)).authorized;
            }
            // Reached when the device's list entry is already authorized, so the request passes
            // even though the server-wide client differs.
            return result;
        }
        return result;
    }

    /**
     * Reads requests until the socket closes, ends, or overflows. Bytes gather in a 2048-byte
     * accumulator until a header terminator appears; incomplete bodies wait for more bytes, except
     * photo uploads, which handleRequest reads itself. After the loop the socket is closed and,
     * for a video or reverse connection, the matching session is stopped and removed.
     */
    @Override
    public final void run() {
        int port;
        int bytesRead = 0;
        int offset = 0;
        byte[] buffer = new byte[2048];
        byte[] requests = new byte[2048];
        String sessionId = null;
        String sessionId2 = null;
        boolean toSend = false;
        try {
            InputStream input = this.socket.getInputStream();

            port = this.socket.getPort();
            while (true) {
                if (this.socket.isClosed()) {
                    break;
                }
                try {
                    // A read timeout only retries, so an idle connection stays open until the peer
                    // closes it or an error occurs.
                    bytesRead = input.read(buffer);
                    if (bytesRead == -1) {
                        Logger.info("Server", "Airplay Read Error! port=" + this.socket.getPort());
                        break;
                    }
                } catch (SocketTimeoutException ex) {
                    continue;
                }

                // More than 2048 bytes of one request without completing it ends the connection:
                // with 1900 bytes held, a 200-byte read gives 2100 > 2048 and the loop breaks.
                if (offset + bytesRead > buffer.length) {
                    break;
                }

                System.arraycopy(buffer, 0, requests, offset, bytesRead);
                offset += bytesRead;

                // The whole accumulator is decoded on each pass; its unused tail is zero, so the
                // terminator can only come from received data.
                String req = new String(requests);
                if (req.indexOf("\r\n\r\n") >= 0) {//first request header read done
                    HttpRequest request = new HttpRequest(requests, offset);

                    // The body is still short: the accumulator and offset are kept so the next
                    // read appends to them. A photo upload is passed on right away, since its body
                    // may be far larger than the accumulator.
                    if (request.getContentLength() > request.getBodyLength()) {
                        if (request.getHeaderText().startsWith("PUT /photo HTTP/1.1") == false) {
                            Arrays.fill(buffer, (byte) 0);
                            continue;
                        }
                    }
                    // The session ID is read before the accumulator is cleared for the next
                    // request.
                    sessionId2 = request.getHeader("X-Apple-Session-ID");
                    Arrays.fill(requests, (byte) 0);
                    Arrays.fill(buffer, (byte) 0);
                    // Requests without a session-ID header are dropped with no reply, and
                    // collection starts over.
                    if (sessionId2 == null) {
                        Logger.error("Server", "No SessioID,Continue read");
                        offset = 0;
                        continue;
                    } else {
                        handleRequest(this.socket, request, sessionId2);

                        // Remembers the session that opened a reverse channel on this socket so
                        // the cleanup below can stop it.
                        if (request.getFirstLine().startsWith("POST /reverse HTTP/1.1")) {
                            toSend = true;
                            sessionId = sessionId2;
                        }

                        // Client replies on a reverse channel are not registered; every other
                        // request ties this socket to its session ID.
                        if (!request.getFirstLine().startsWith("HTTP/1.1 200 OK")) {
                            mainServer.registerSessionSocket(this.server, this.socket, sessionId2);
                        }

                        // A handler may have closed the socket, for example after a failed photo
                        // read; the loop stops then instead of reading a closed stream.
                        if (this.socket.isClosed()) {
                            break;
                        }
                        offset = 0;
                    }
                } else {
                    Arrays.fill(buffer, (byte) 0);
                    continue;
                }
            }
        } catch (Exception ex) {
            Logger.error("Server", "Request handling failed on port " + this.port + ": " + ex);
        }
        try {
            this.socket.close();
        } catch (IOException ex) {
        }

        Logger.info("Server", "Client close socket with port " + this.port);

        // A connection that started video stops the session of the last request's ID by its
        // recorded type and removes the first entry with that ID.
        if (this.playing) {
            for (int i = 0; i < this.server.sessions.size(); i++) {
                if (this.server.sessions.get(i).sessionId.equals(sessionId2)) {
                    if (this.server.sessions.get(i).sessionType == 0) {
                        mainServer.stopSession(this.server, 0, sessionId2);
                    } else {
                        if (this.server.sessions.get(i).sessionType == SessionType.PHOTO) {
                            mainServer.stopSession(this.server, SessionType.PHOTO, sessionId2);
                        } else if (this.server.sessions.get(i).sessionType == SessionType.SLIDESHOW) {
                            mainServer.stopSession(this.server, SessionType.SLIDESHOW, sessionId2);
                        }
                    }
                    try {
                        this.server.sessions.remove(i);
                        return;
                    } catch (IndexOutOfBoundsException e) {
                        return;
                    }
                }
            }
            return;
        }
        // A reverse-channel connection that never played stops and removes the session that opened
        // the channel in the same way.
        if (toSend == true) {
            for (int i = 0; i < this.server.sessions.size(); i++) {
                if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                    if (this.server.sessions.get(i).sessionType == 0) {
                        mainServer.stopSession(this.server, 0, sessionId);
                    } else {
                        if (this.server.sessions.get(i).sessionType == SessionType.PHOTO) {
                            mainServer.stopSession(this.server, SessionType.PHOTO, sessionId);
                        } else if (this.server.sessions.get(i).sessionType == SessionType.SLIDESHOW) {
                            mainServer.stopSession(this.server, SessionType.SLIDESHOW, sessionId);
                        }
                    }
                    try {
                        this.server.sessions.remove(i);
                        return;
                    } catch (IndexOutOfBoundsException ex) {
                        return;
                    }
                }
            }
        }
    }
}
