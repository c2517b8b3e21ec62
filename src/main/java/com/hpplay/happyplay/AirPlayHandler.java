package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.hpplay.codec.RtspCodec;
import com.hpplay.plist.BinaryValue;
import com.hpplay.plist.NumberValue;
import com.hpplay.plist.PlistMessage;
import com.hpplay.plist.PlistParser;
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

final class AirPlayHandler implements Runnable {
    final mainServer server;
    private int port;
    private int sessionType;
    private iControl control;
    private boolean playing;
    private Socket socket;

    private AirPlayHandler(mainServer airplayServer, Socket socket) {
        this.server = airplayServer;
        this.port = 0;
        this.sessionType = SessionType.NONE;
        this.control = airplayServer.player.control;
        this.playing = false;
        this.socket = socket;
        this.port = socket.getPort();
    }

    AirPlayHandler(mainServer airplayServer, Socket socket, byte ignored) {
        this(airplayServer, socket);
    }

    private void saveImage(String sessionId, byte[] diskImage, String action, String indexId, String mode) {
        String cachePath = this.server.player.baseDir + "/cache/";
        if (!isInsideFolder(cachePath, new File(cachePath + indexId))) {
            return;
        }
        if (diskImage != null) {
            File file = new File(cachePath + indexId);
            // creates the parent folders; the empty folder made for the file itself is removed again
            file.mkdirs();
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    stream.write(diskImage);
                    stream.flush();
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return;
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return;
            }
        }

        if (this.server.player.intentMode) {
            Intent intent;
            if (!action.equals("com.hpplaysdk.photo.N_IMAGE")) {
                intent = new Intent(action);
                Bundle bundle = new Bundle();
                bundle.putString("IMAGE", cachePath + indexId);
                bundle.putString("IMAGE_KEY", indexId);
                bundle.putString("IMAGE_TYPE", mode);
                bundle.putString("TYPE", "AIRPLAY");
                bundle.putString("SOURCE", this.server.pendingUrl);
                intent.putExtras(bundle);
                if (this.server.player.broadcastEnabled && this.server.player.activityVisible) {
                    this.server.appContext.sendBroadcast(intent);
                } else {
                    intent.setClass(this.server.appContext, Photo.class);
                    intent.setFlags(268435456);
                    this.server.appContext.startActivity(intent);
                }
            }
        } else if (!action.equals("com.hpplaysdk.photo.N_IMAGE")) {
            this.control.onPhotoDisplay(sessionId, this.server.player.baseDir + "/cache/" + indexId, this.server.pendingUrl);
        }
    }

    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    private void handleRequest(Socket socket, HttpRequest2 request, String sessionId) {

        String firstLine = request.getFirstLine();
        String headText = request.getBody();
        if (firstLine.startsWith("GET /scrub HTTP/1.1")) {
            mainServer.handleScrub(this.server, this.control, sessionId, socket);
        } else if (firstLine.startsWith("GET /playback-info HTTP/1.1")) {
            mainServer.handlePlaybackInfo(this.server, this.control, socket, sessionId);
        } else if (firstLine.startsWith("HTTP/1.1 200 OK")) {
        } else if (firstLine.startsWith("GET /server-info HTTP/1.1")) {
            mainServer.sendServerInfo(this.server, socket);
            if (request.getHeader("X-Apple-Client-Name") != null) {
                this.server.pendingUrl = request.getHeader("X-Apple-Client-Name");
            } else {
                this.server.pendingUrl = "";
            }
        } else if (firstLine.startsWith("GET /slideshow-features HTTP/1.1")) {
            this.server.lastAssetId = 0;
            mainServer.sendSlideshowFeatures(this.server, socket);
        } else if (firstLine.startsWith("PUT /slideshows/1 HTTP/1.1")) {
            Properties pps = new Properties();
            pps.setProperty("type", "Slide Show");
            StatService.trackCustomKVEvent(this.server.appContext, "airplay", pps);
            boolean result = authenticate(socket, request);
            if (result) {
                mainServer.setPlaybackActive(this.server, true);
                this.sessionType = SessionType.SLIDESHOW;
                this.server.spareCounter = 0;

                this.server.sessionNumber += 1;
                this.server.defaultRetries = 5;
                PlistMessage ptask;
                String state;
                try {
                    ptask = (PlistMessage) RtspCodec.decode(request.getRawBytes());
                    state = ptask.get("state").toString();
                    if (state.equalsIgnoreCase("playing")) {
                        PlistMessage settings = (PlistMessage) ptask.get("settings");
                        this.server.lastAssetId += 1;
                        NumberValue duration = (NumberValue) settings.get("slideDuration");
                        if (duration != null) {
                            this.server.defaultRetries = duration.intValue();
                        }
                        settings.get("theme").toString();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mainServer.sendError(this.server, socket);
                    return;
                }
                mainServer.sendResponse(socket, this.server.responseBuilder.buildResponse());

                if (state.equalsIgnoreCase(PlaybackState.PLAYING)) {
                    this.server.activeSessionId = sessionId;
                    ConnectionCheckTask task = new ConnectionCheckTask(this, sessionId);
                    this.server.pendingTask = task;

                    HandlerThread loopThread = new HandlerThread("getSlideShow");
                    loopThread.start();
                    this.server.handler = new Handler(loopThread.getLooper());
                    this.server.handler.post(task);

                    mainServer.setPlaybackState(this.server, PlaybackState.LOADING, sessionId);
                    return;
                } else if (state.equalsIgnoreCase(PlaybackState.STOPPED)) {
                    if (this.server.handler != null) {
                        this.server.handler.removeCallbacks(this.server.pendingTask);
                    }
                    this.server.handler = null;

                    mainServer.setPlaybackState(this.server, PlaybackState.STOPPED, sessionId);
                    mainServer.stopPlayback(this.server, SessionType.SLIDESHOW, sessionId);
                }
            }
        } else if (firstLine.startsWith("POST /reverse HTTP/1.1")) {
            this.sessionType = SessionType.NONE;
            String response = this.server.jdns.getFun25(this.server.resourceId + "");
            boolean hasPorpose = true;
            if (request.getHeader("X-Apple-Purpose") == null) {
                hasPorpose = false;
            }

            if (!hasPorpose) {
                boolean find = false;

                if (this.server.sessions.size() > 0) {
                    for (int i = 0; i < this.server.sessions.size(); i++) {
                        if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                            find = true;
                            if (this.server.sessions.get(i).socket == null) {//new session
                                this.server.sessions.get(i).socket = socket;
                                int port = this.server.sessions.get(i).socket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            } else if (!this.server.sessions.get(i).socket.isClosed()) {//new socket
                                this.server.sessions.get(i).socket = socket;
                                int port = this.server.sessions.get(i).socket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            } else if (this.server.sessions.get(i).socket.isClosed()) {
                                this.server.sessions.get(i).socket = socket;
                                this.server.sessions.get(i).sessionId = sessionId;

                                int port = this.server.sessions.get(i).socket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            }
                        }
                    }
                    if (!find) {
                        SessionEntry sentry = new SessionEntry();
                        sentry.sessionId = sessionId;
                        sentry.socket = socket;
                        int port = sentry.socket.getPort();
                        sentry.sessionType = -1;
                        this.server.sessions.add(sentry);
                    }
                } else {
                    SessionEntry sentry = new SessionEntry();
                    sentry.sessionId = sessionId;
                    sentry.socket = socket;
                    int port = sentry.socket.getPort();
                    sentry.sessionType = -1;
                    this.server.sessions.add(sentry);
                }
                this.server.defaultSocket = socket;

                mainServer.sendResponse(socket, response);
            } else if (request.getHeader("X-Apple-Purpose").equalsIgnoreCase("event")) {
                boolean find = false;
                if (this.server.sessions.size() > 0) {
                    for (int i = 0; i < this.server.sessions.size(); i++) {
                        if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                            find = true;
                            if (this.server.sessions.get(i).socket == null) {
                                this.server.sessions.get(i).socket = socket;
                                int nport = this.server.sessions.get(i).socket.getPort();
                                break;
                            } else if (!this.server.sessions.get(i).socket.isClosed()) {//new socket
                                this.server.sessions.get(i).socket = socket;
                                int port = this.server.sessions.get(i).socket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            } else if (this.server.sessions.get(i).socket.isClosed()) {
                                this.server.sessions.get(i).socket = socket;
                                this.server.sessions.get(i).sessionId = sessionId;

                                int port = this.server.sessions.get(i).socket.getPort();
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            }
                        }
                    }
                    if (!find) {
                        SessionEntry sentry = new SessionEntry();
                        sentry.sessionId = sessionId;
                        sentry.socket = socket;
                        int port = sentry.socket.getPort();
                        sentry.sessionType = -1;
                        this.server.sessions.add(sentry);
                    }
                } else {
                    SessionEntry sentry1 = new SessionEntry();
                    sentry1.sessionId = sessionId;
                    sentry1.socket = socket;
                    sentry1.sessionType = -1;
                    this.server.sessions.add(sentry1);
                }
                this.server.defaultSocket = socket;
                mainServer.sendResponse(socket, response);
            } else if (request.getHeader("X-Apple-Purpose").equalsIgnoreCase(ServiceConstants.PURPOSE_SLIDESHOW)) {
                if (this.server.pendingSockets.size() == 0) {
                    //for three
                    this.server.pendingSockets.add(null);
                    this.server.pendingSockets.add(null);
                    this.server.pendingSockets.add(null);
                }
                this.server.pendingSockets.set(this.server.spareCounter, socket);
                this.server.spareCounter += 1;
                this.server.spareCounter %= 3;
                mainServer.setPlaybackActive(this.server, true);

                mainServer.sendResponse(socket, response);

                for (int i = 0; i < this.server.sessions.size(); i++) {
                    if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                        this.server.sessions.get(i).sessionType = SessionType.SLIDESHOW;
                        break;
                    }
                }

                Logger.info("Server", "Accepting..." + socket.getPort());
                byte[] bbuff = new byte[1448];
                int tt = 0;
                int offset = 0;
                HttpRequest2 subRequest = null;

                try {
                    InputStream sis = socket.getInputStream();
                    while ((tt = sis.read(bbuff, offset, 1)) != -1) {
                        if (socket.isClosed()) {
                            return;
                        }

                        offset += tt;
                        String mm = new String(bbuff);
                        if (mm.indexOf("\r\n\r\n") >= 0) {
                            subRequest = new HttpRequest2(bbuff, offset);
                            Arrays.fill(bbuff, (byte) 0);

                            firstLine = subRequest.getFirstLine();

                            if (firstLine.startsWith("HTTP/1.1 200 OK") == true) {

                                String contentLengthStr = subRequest.getHeader("Content-Length");
                                int contentLength = Integer.valueOf(contentLengthStr);
                                if (contentLength > 0) {
                                    int currentReadByteCount = 0;
                                    int Length;
                                    byte[] binaryBody = new byte[contentLength];

                                    while (true) {
                                        Length = sis.read(binaryBody, currentReadByteCount, contentLength - currentReadByteCount);
                                        if (Length != -1 && !socket.isClosed()) {
                                            currentReadByteCount += Length;

                                            if (currentReadByteCount >= contentLength) {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }

                                    if (currentReadByteCount != contentLength) {
                                        if (this.server.handler != null) {
                                            this.server.handler.removeCallbacks(this.server.pendingTask);
                                        }
                                        mainServer.setPlaybackState(this.server, PlaybackState.STOPPED, sessionId);
                                        return;
                                    }

                                    try {
                                        PlistMessage pl = (PlistMessage) PlistParser.parse(binaryBody);
                                        BinaryValue image = (BinaryValue) pl.get("data");
                                        pl.get("info");
                                        byte[] imageByte = image.getBytes();
                                        UUID uuidd = UUID.nameUUIDFromBytes(imageByte);
                                        String indexId = uuidd.toString() + ".jpg";
                                        saveImage(sessionId, imageByte, "com.hpplaysdk.photo.C_IMAGE", indexId, "displayCached");
                                        mainServer.setPlaybackState(this.server, PlaybackState.PLAYING, sessionId);
                                        this.server.lastAssetId += 1;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                offset = 0;
                            } else {
                                if (this.server.handler != null) {
                                    this.server.handler.removeCallbacks(this.server.pendingTask);
                                }
                                mainServer.setPlaybackState(this.server, PlaybackState.STOPPED, sessionId);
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
                if (this.server.handler != null) {
                    this.server.handler.removeCallbacks(this.server.pendingTask);
                }
                mainServer.sendError(this.server, socket);
            }
        } else if (firstLine.startsWith("POST /scrub?position=")) {
            Pattern pos = Pattern.compile("POST /scrub\\?position=([0-9\\.]+) HTTP/1.1");
            Matcher matcher = pos.matcher(firstLine);
            if (matcher.find()) {
                String volumeString = matcher.group(1);
                try {
                    //change second to millisecond
                    int intVolume = Float.valueOf(volumeString).intValue() * 1000;

                    this.control.seekTo(sessionId, intVolume);
                } catch (NumberFormatException nfe) {
                }
            }
            mainServer.sendOk(this.server, socket);
        } else {
            if (firstLine.startsWith("POST /play")) {
                this.playing = true;
                this.sessionType = 0;

                for (int i = 0; i < this.server.sessions.size(); i++) {
                    if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                        this.server.sessions.get(i).sessionType = 0;
                        break;
                    }
                }
                if (this.server.player.multiDevice) {
                    String readyIp = socket.getInetAddress().getHostAddress();
                    if (!this.server.player.lastDeviceIp.equals(readyIp)) {
                        Logger.info("Server", "got new device connected, with ip = " + readyIp);
                        this.server.player.deviceSwitching = true;
                        if (this.server.player.mirrorOn) {
                            this.server.player.mirrorOnHold = true;
                        }
                        if (this.server.player.audioOn) {
                            this.server.player.audioOnHold = true;
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                        }

                        int avWaiting = 0;
                        while ((this.server.player.mirrorOn) || (this.server.player.audioOn)) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex) {
                            }
                            avWaiting++;
                            if (avWaiting > 50) {
                                break;
                            }
                        }
                        this.server.player.audioOnHold = false;
                        this.server.player.mirrorOnHold = false;
                        this.server.player.deviceSwitching = false;
                        this.server.player.currentUrl = null;
                        Logger.info("Server", "Current Video Session Ended");
                    }
                } else if (this.server.player.mirrorOn) {
                }
                boolean result = authenticate(socket, request);
                if (result) {
                    String[] startPositionArray = headText.split("Content-Location: ");
                    if (startPositionArray.length > 1) {
                        startPositionArray = startPositionArray[1].split("Start-Position: ");
                        if (startPositionArray.length > 1) {
                            this.server.requestPath = startPositionArray[0].trim();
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
                        String header = request.getContentType();
                        if ((header != null) && (header.toLowerCase().startsWith("application/x-apple-binary-plist"))) {

                            RequestParser parser = new RequestParser("play", request.getRawBytes());

                            this.server.requestPath = parser.url;
                            this.server.startupTime = parser.startPosition;
                        }
                    }

                    if (this.server.requestPath.equals("")) {
                        Logger.error("Server", "Invalid Url");

                        mainServer.sendOk(this.server, socket);
                        return;
                    }
                    if (((this.server.requestPath.startsWith("http://localhost")) || (this.server.requestPath.contains("http://127.0.0.1"))) && (!this.server.requestPath.contains("host=cache.m.iqiyi.com")) && (!this.server.requestPath.contains("host=metan.video.qiyi.com"))) {
                        if ((this.server.requestPath.contains("/play?enc=base64&url=")) && (this.server.requestPath.contains("&params="))) {
                            Logger.error("Server", "LeTV");
                        } else {

                            Logger.error("Server", "Invalid Url");
                        }
                    }
                    this.server.requestPath = this.server.requestPath.replace("http://localhost", "http://" + socket.getInetAddress().getHostAddress());
                    this.server.requestPath = this.server.requestPath.replace("http://127.0.0.1", "http://" + socket.getInetAddress().getHostAddress());
                    if ((this.server.requestPath.startsWith("http://" + socket.getInetAddress().getHostAddress())) && (this.server.requestPath.contains("host=cache.m.iqiyi.com"))) {
                        int spos = this.server.requestPath.indexOf("/", 7);
                        this.server.requestPath = this.server.requestPath.substring(spos);
                        this.server.requestPath = "http://cache.m.iqiyi.com" + this.server.requestPath;
                    } else if ((this.server.requestPath.startsWith("http://" + socket.getInetAddress().getHostAddress())) && (this.server.requestPath.contains("host=metan.video.qiyi.com"))) {
                        int spos = this.server.requestPath.indexOf("/", 7);
                        this.server.requestPath = this.server.requestPath.substring(spos);
                        this.server.requestPath = "http://metan.video.qiyi.com" + this.server.requestPath;
                    }

                    String orginalUrl = this.server.requestPath;

                    new ValueFetchThread(this, orginalUrl).start();
                    if (this.server.player.playing) {
                        mainServer.sendStateEvent(this.server, PlaybackState.STOPPED, ServiceConstants.CATEGORY_VIDEO, PlaybackState.STOPPED, this.server.getSessionSocket(this.server.activeSessionId), this.server.activeSessionId);
                        this.control.stop(sessionId);
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (this.server.player.playing) {
                            this.control.stop(sessionId);
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    this.server.sessionNumber += 1;

                    String lastHeadName = this.server.requestPath.toLowerCase();

                    this.server.placeholderText = socket.getInetAddress().getHostAddress();

                    int cacheType = Integer.parseInt(this.server.prefs.getString("happyplay_enable_video_cache_select_preference", "1"));
                    this.server.activeSessionId = sessionId;

                    this.server.currentUri = this.server.requestPath;

                    Logger.info("Server", "player session->" + sessionId);
                    Logger.info("Server", "old url->" + this.server.requestPath);

                    this.server.player.lastHeartbeat = 0L;
                    if (this.server.requestPath.toLowerCase().startsWith("http://" + this.server.placeholderText)) {
                        this.server.requestPath = this.server.rewritePlaylist(this.server.requestPath, socket.getInetAddress().getHostAddress());
                    }
                    this.server.player.url = this.server.requestPath;
                    this.server.player.position = 0;
                    this.server.player.paused = false;
                    this.server.player.startPosition = this.server.startupTime;
                    this.server.player.host = this.server.placeholderText;
                    this.server.player.playing = true;

                    this.control.setVideoUrl(sessionId, this.server.requestPath, this.server.startupTime, "AIRPLAY", this.server.pendingUrl, this.server.eventListener);
                    if (sessionId.endsWith("00000000-0000-0000-0000-000000000000")) {
                        this.server.player.paused = true;
                        this.control.play(sessionId);
                    } else if (this.server.requestPath.toLowerCase().contains(".youku.com/")) {
                        this.server.player.paused = true;
                        this.control.play(sessionId);
                    }
                    Properties ps = new Properties();
                    ps.setProperty("type", "video");
                    StatService.trackCustomKVEvent(this.server.appContext, "airplay", ps);
                    mainServer.sendOk(this.server, socket);
                }

                return;
            }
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
            if (firstLine.startsWith("POST /rate?value=1.000000")) {
                if (this.server.player.paused == false) {
                    this.server.player.paused = true;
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
                if (firstLine.startsWith("POST /stop HTTP/1.1")) {
                    Logger.info("Server", "STOP,mSessionType= " + this.sessionType);
                    this.server.pendingUrl = "";
                    if (this.sessionType == SessionType.PHOTO) {
                        mainServer.stopPlayback(this.server, SessionType.PHOTO, sessionId);
                    }
                    if (this.server.player.multiDevice) {
                        if (this.sessionType == 0) {
                            for (int i = 0; i < this.server.sessions.size(); i++) {
                                if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                    this.server.sessions.get(i).sessionType = -1;
                                    break;
                                }
                            }
                            this.control.stop(sessionId);
                        }
                        this.server.player.paused = false;
                        this.server.player.playTime = 0;
                        this.server.player.playing = false;
                    } else if (this.sessionType == 0) {
                        for (int i = 0; i < this.server.sessions.size(); i++) {
                            if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                this.server.sessions.get(i).sessionType = -1;
                                break;
                            }
                        }
                        boolean bSyncpb = this.server.prefs.getBoolean("happyplay_enable_sync_to_device", false);
                        this.control.stop(sessionId);

                        this.server.player.playing = false;
                        this.server.player.paused = false;

                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException ex) {
                        }
                    }
                    this.server.currentUri = "";
                    mainServer.sendOk(this.server, socket);
                } else {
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
                        if (this.server.player.multiDevice) {
                            String readyIp = socket.getInetAddress().getHostAddress();

                            if (!this.server.player.lastDeviceIp.equals(readyIp)) {
                                Logger.info("Server", "got new device connected, with ip = " + readyIp);
                                this.server.player.deviceSwitching = true;
                                if (this.server.player.mirrorOn) {
                                    this.server.player.mirrorOnHold = true;
                                }
                                if (this.server.player.audioOn) {
                                    this.server.player.audioOnHold = true;
                                }
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException ex) {
                                }

                                int avWaiting = 0;
                                while ((this.server.player.mirrorOn) || (this.server.player.audioOn)) {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (InterruptedException ex) {
                                    }
                                    avWaiting++;
                                    if (avWaiting > 50) {
                                        break;
                                    }
                                }
                                this.server.player.audioOnHold = false;
                                this.server.player.mirrorOnHold = false;
                                this.server.player.deviceSwitching = false;
                                this.server.player.currentUrl = null;
                                Logger.info("Server", "Current Video Session Ended");
                            }
                        }
                        if (this.server.player.playing) {
                            this.control.stop(this.server.sessionId);
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                            }
                        }
                        this.server.player.broadcastEnabled = true;

                        this.server.activeSessionId = sessionId;
                        String strMode = request.getHeader("X-Apple-AssetAction");
                        if (null == strMode) {
                            strMode = "displayCached";
                        }
                        int contentLength = 0;
                        String assertId = request.getHeader("X-Apple-AssetKey");
                        String contentLengthStr = request.getHeader("Content-Length");
                        if (contentLengthStr != null) {
                            contentLength = Integer.parseInt(contentLengthStr);
                        }

                        if (assertId != null) {
                            assertId += ".jpg";
                        }

                        if (contentLength == 0) {
                            saveImage(sessionId, null, "com.hpplaysdk.photo.P_IMAGE", assertId, strMode);
                            mainServer.sendOk(this.server, socket);
                            return;
                        }
                        byte[] content = new byte[contentLength];
                        System.arraycopy(request.getRawBytes(), 0, content, 0, request.getBodyLength());

                        int Length = request.getBodyLength();
                        try {
                            InputStream sis = socket.getInputStream();
                            while (true) {
                                int read = sis.read(content, Length, contentLength - Length);
                                if (read == -1 || socket.isClosed()) {
                                    break;
                                }
                                Length += read;
                                if (Length < contentLength)
                                    continue;
                                else
                                    break;
                            }

                        } catch (IOException ex) {
                            Logger.error("Server", "Read Photo Stream Error! error message is " + ex.getMessage() + "\n" + socket.getPort());

                            mainServer.sendError(this.server, socket);
                            mainServer.notifyPlaybackState(this.server, PlaybackState.STOPPED, sessionId);
                            try {
                                socket.close();
                                return;
                            } catch (IOException ex2) {
                                ex2.printStackTrace();
                                return;
                            }
                        }

                        if (assertId == null) {
                            UUID uuidd = UUID.nameUUIDFromBytes(content);
                            assertId = uuidd.toString() + ".jpg";
                        }

                        boolean result = authenticate(socket, request);
                        if (result) {
                            if (strMode.equals("displayCached")) {
                                saveImage(sessionId, content, "com.hpplaysdk.photo.C_IMAGE", assertId, strMode);
                            } else if (strMode.equals("cacheOnly")) {
                                saveImage(sessionId, content, "com.hpplaysdk.photo.N_IMAGE", assertId, strMode);
                            }

                            mainServer.sendOk(this.server, socket);
                            this.server.player.broadcastEnabled = true;
                        }
                    } else if (firstLine.startsWith("POST /authorize HTTP/1.1")) {
                        mainServer.clearAuth(this.server);

                        Logger.error("Server", "authorize message is" + firstLine);
                        mainServer.sendError(this.server, socket);
                    } else if (firstLine.startsWith("POST /fp-setup")) {
                        Logger.error("Server", "fairplay message is" + firstLine);
                        mainServer.sendError(this.server, socket);
                    } else if (firstLine.startsWith("PUT /setProperty?forwardEndTime HTTP/1.1")) {
                        mainServer.handleSetProperty(this.server, socket);
                    } else if (firstLine.startsWith("PUT /setProperty?selectedMediaArray HTTP/1.1")) {
                        mainServer.handleSetProperty(this.server, socket);
                    } else if (firstLine.startsWith("PUT /setProperty?reverseEndTime HTTP/1.1")) {
                        mainServer.handleSetProperty(this.server, socket);
                    } else if (firstLine.startsWith("PUT /setProperty")) {
                        mainServer.handleSetProperty(this.server, socket);
                    } else if (firstLine.startsWith("POST /action HTTP/1.1")) {
                        if (request.getRawBytes() == null) {
                            mainServer.sendOk(this.server, socket);
                        } else {
                            RequestParser parser = new RequestParser("action", request.getRawBytes());

                            Logger.info("Server", "pl.mtype \n" + parser.action);

                            if (parser.action.equals("playlistRemove")) {
                                this.server.pendingUrl = "";
                                if (this.sessionType == SessionType.PHOTO) {
                                    mainServer.stopPlayback(this.server, SessionType.PHOTO, sessionId);
                                }
                                if (this.server.player.multiDevice) {
                                    if (this.sessionType == 0) {
                                        for (int i = 0; i < this.server.sessions.size(); i++) {
                                            if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                                this.server.sessions.get(i).sessionType = -1;
                                                break;
                                            }
                                        }
                                        this.control.stop(sessionId);
                                        this.server.player.paused = false;
                                        this.server.player.playing = false;
                                    }
                                } else {
                                    if (this.sessionType == 0) {
                                        this.server.player.playTime = 0;

                                        for (int i = 0; i < this.server.sessions.size(); i++) {
                                            if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                                                this.server.sessions.get(i).sessionType = -1;
                                                break;
                                            }
                                        }

                                        boolean bSyncpb = this.server.prefs.getBoolean("happyplay_enable_sync_to_device", false);
                                        if (bSyncpb) {
                                            this.control.stop(sessionId);
                                            this.server.player.paused = false;
                                            this.server.player.playing = false;
                                        } else {
                                            this.control.stop(sessionId);

                                            this.server.player.paused = false;
                                            this.server.player.playing = false;
                                        }
                                    }

                                    try {
                                        Thread.sleep(500L);
                                    } catch (InterruptedException ex) {
                                    }
                                }
                                this.server.currentUri = "";
                            } else if (parser.action.equals("playlistInsert")) {
                                if (!parser.url.equals("")) {
                                    this.server.requestPath = parser.url;
                                    if (((this.server.requestPath.startsWith("http://localhost")) || (this.server.requestPath.contains("http://127.0.0.1"))) && (!this.server.requestPath.contains("host=cache.m.iqiyi.com")) && (!this.server.requestPath.contains("host=metan.video.qiyi.com"))) {
                                        if ((this.server.requestPath.contains("/play?enc=base64&url=")) && (this.server.requestPath.contains("&params="))) {
                                            Logger.info("Server", "LeTV");
                                        } else {
                                            Logger.error("Server", "Invalid Url");

                                            Logger.info("Server", "Change Url from 127.0.0.1 to ip");
                                        }
                                    }
                                    this.server.currentUri = this.server.requestPath;
                                    this.server.requestPath = this.server.requestPath.replace("http://localhost", "http://" + socket.getInetAddress().getHostAddress());
                                    this.server.requestPath = this.server.requestPath.replace("http://127.0.0.1", "http://" + socket.getInetAddress().getHostAddress());

                                    if ((this.server.requestPath.startsWith("http://" + socket.getInetAddress().getHostAddress())) && (this.server.requestPath.contains("host=cache.m.iqiyi.com"))) {
                                        int spos = this.server.requestPath.indexOf("/", 7);
                                        this.server.requestPath = this.server.requestPath.substring(spos);
                                        this.server.requestPath = "http://cache.m.iqiyi.com" + this.server.requestPath;
                                    } else if ((this.server.requestPath.startsWith("http://" + socket.getInetAddress().getHostAddress())) && (this.server.requestPath.contains("host=metan.video.qiyi.com"))) {
                                        int spos = this.server.requestPath.indexOf("/", 7);
                                        this.server.requestPath = this.server.requestPath.substring(spos);
                                        this.server.requestPath = "http://metan.video.qiyi.com" + this.server.requestPath;
                                    }

                                    String orginalUrl = this.server.requestPath;

                                    new ValueFetchThreadAlt(this, orginalUrl).start();

                                    if (this.server.player.playing) {
                                        mainServer.sendStateEvent(this.server, PlaybackState.STOPPED, ServiceConstants.CATEGORY_VIDEO, PlaybackState.STOPPED, this.server.getSessionSocket(this.server.activeSessionId), this.server.activeSessionId);

                                        this.server.player.playing = false;
                                        this.control.stop(this.server.activeSessionId);

                                        this.server.player.paused = false;

                                        try {
                                            Thread.sleep(1500L);
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                        }
                                        if (this.server.player.playing) {
                                            this.control.stop(this.server.activeSessionId);
                                            this.server.player.playing = false;
                                            this.server.player.paused = false;
                                            try {
                                                Thread.sleep(1000L);
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }

                                    this.server.placeholderText = socket.getInetAddress().getHostAddress();

                                    this.server.activeSessionId = sessionId;

                                    Logger.info("Server", "old url->" + this.server.requestPath);

                                    this.server.player.lastHeartbeat = 0L;
                                    if (this.server.requestPath.toLowerCase().startsWith("http://" + this.server.placeholderText)) {
                                        this.server.requestPath = this.server.rewritePlaylist(this.server.requestPath, this.server.placeholderText);
                                    }
                                    this.server.sessionNumber += 1;

                                    Logger.info("Server", "new url->" + this.server.requestPath);
                                    this.server.player.url = this.server.requestPath;
                                    this.server.player.paused = false;
                                    this.server.player.startPosition = parser.startPosition;

                                    this.server.currentUri = parser.url;
                                    mainServer.sendStateEvent(this.server, PlaybackState.LOADING, ServiceConstants.CATEGORY_VIDEO, null, this.server.getSessionSocket(sessionId), sessionId);

                                    this.server.player.paused = true;
                                    this.server.player.playing = true;
                                    this.control.setVideoUrl(sessionId, this.server.requestPath, this.server.player.startPosition, "AIRPLAY", this.server.pendingUrl, this.server.eventListener);
                                    this.control.play(sessionId);

                                    Properties ps = new Properties();
                                    ps.setProperty("type", "video");
                                    StatService.trackCustomKVEvent(this.server.appContext, "airplay", ps);
                                }
                            } else {
                                Logger.error("Server", "To Do ...");
                            }
                            mainServer.sendOk(this.server, socket);
                        }
                    } else if (firstLine.startsWith("POST /getProperty?playbackAccessLog HTTP/1.1")) {
                        mainServer.sendPlaybackAccessLog(this.server, socket, request.getHeader("X-Apple-Session-ID"));
                    } else if (firstLine.startsWith("POST /getProperty?playbackErrorLog HTTP/1.1")) {
                        mainServer.sendPlaybackErrorLog(this.server, socket);
                    } else if (firstLine.startsWith("POST /volume?volume=")) {
                        Pattern af = Pattern.compile("POST /volume\\?volume=([0-9\\.]+) HTTP/1.1");
                        Matcher df = af.matcher(firstLine);
                        if (df.find()) {
                            String string = df.group(1);

                            mainServer.sendPropertyEvent(this.server, "volume", string, sessionId);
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

    private boolean authenticate(Socket socket, HttpRequest2 request) {
        boolean result = true;
        String deviceId;
        if (this.server.prefs.getBoolean("happyplay_use_screenpassword", false)) {
            deviceId = request.getHeader("X-Apple-Device-ID");
            if (deviceId == null) {
                deviceId = "0x12345678" + socket.getInetAddress().getHostAddress();
            }
            if (this.server.player.authorized == true) {
                if (this.server.player.deviceId.equals(deviceId) == false) {
                    ;
                } else {
                    return true;
                }
            }
            String Authorization = request.getHeader("Authorization");

            if (Authorization == null) {
                if (this.server.player.deviceId.equals(deviceId) == false) {
                    this.server.player.deviceId = deviceId;
                    Random rnd = new SecureRandom();
                    this.server.player.password = ("" + rnd.nextInt(10) + rnd.nextInt(10) + rnd.nextInt(10) + rnd.nextInt(10));
                    this.server.player.passwordTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - this.server.player.passwordTime > this.server.player.passwordTimeout) {
                        Random rnd = new SecureRandom();
                        this.server.player.password = ("" + rnd.nextInt(10) + rnd.nextInt(10) + rnd.nextInt(10) + rnd.nextInt(10));
                        this.server.player.passwordTime = System.currentTimeMillis();
                    }
                }
                String header = mainServer.generatePassword(this.server);
                String response = this.server.responseBuilder.buildAuthChallenge("AirPlay", header);
                this.server.player.authorized = false;
                mainServer.sendResponse(socket, response);
                this.server.player.control.onScreenCodeShow(this.server.player.password, 30000);

                result = false;
            } else {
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

                String generated = DigestAuth.buildDigestHeaderAlt(info, this.server.player.password, command, uri);
                if (generated.equals(request.getHeader("Authorization")) == false) {
                    String header = mainServer.generatePassword(this.server);
                    this.server.player.authorized = false;
                    String response = this.server.responseBuilder.buildAuthChallenge("AirPlay", header);
                    mainServer.sendResponse(socket, response);

                    result = false;
                } else {
                    this.server.player.authorized = true;
                    this.server.player.deviceId = deviceId;
                    this.server.player.control.onScreenCodeDispose(this.server.player.password);
                }
            }
        } else {
            String pin = this.server.jdns.getAirPlayPasswordFromBonjour();
            if ((pin == null) || (pin.equals(""))) {
                return true;
            }
            deviceId = request.getHeader("X-Apple-Device-ID");
            if (deviceId == null) {
                deviceId = "0x12345678" + socket.getInetAddress().getHostAddress();
            }
            if (this.server.player.authorized == true) {
                if (this.server.player.deviceId.equals(deviceId) == false) {
                    ;
                } else {
                    return true;
                }
            }
            boolean isAuthorized = false;
            int deviceFound = 0;
            int foundIndex = 0;
            int i = 0;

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
                    String lpdiUrl = request.getHeader("Authorization");
                    if (lpdiUrl == null) {
                        String header = mainServer.generatePassword(this.server);
                        String response = this.server.responseBuilder.buildAuthChallenge("AirPlay", header);
                        mainServer.sendResponse(socket, response);

                        ((DeviceAuth) this.server.clientList.get(i)).authorized = false;
                        this.server.player.authorized = false;
                        this.server.player.deviceId = deviceId;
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
                        String generated = DigestAuth.buildDigestHeaderAlt(info, pin, command, uri);
                        if (!generated.equals(request.getHeader("Authorization"))) {
                            String header = mainServer.generatePassword(this.server);
                            String response = this.server.responseBuilder.buildAuthChallenge("AirPlay", header);
                            mainServer.sendResponse(socket, response);

                            ((DeviceAuth) this.server.clientList.get(i)).authorized = false;
                            this.server.player.authorized = false;
                            this.server.player.deviceId = deviceId;
                        } else {
                            request.getHeader("Authorization");
                            ((DeviceAuth) this.server.clientList.get(i)).authorized = true;
                            this.server.player.deviceId = deviceId;
                            this.server.player.authorized = true;
                        }
                    }
                }
                return ((DeviceAuth) this.server.clientList.get(i)).authorized;
            }
            return result;
        }
        return result;
    }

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
                    bytesRead = input.read(buffer);
                    if (bytesRead == -1) {
                        Logger.info("Server", "Airplay Read Error! port=" + this.socket.getPort());
                        break;
                    }
                } catch (SocketTimeoutException ex) {
                    continue;
                }

                if (offset + bytesRead > buffer.length) {
                    break;
                }

                System.arraycopy(buffer, 0, requests, offset, bytesRead);
                offset += bytesRead;

                String req = new String(requests);
                if (req.indexOf("\r\n\r\n") >= 0) {//first request header read done
                    HttpRequest2 request = new HttpRequest2(requests, offset);

                    if (request.getContentLength() > request.getBodyLength()) {
                        if (request.getHeaderText().startsWith("PUT /photo HTTP/1.1") == false) {
                            Arrays.fill(buffer, (byte) 0);
                            continue;
                        }
                    }
                    sessionId2 = request.getHeader("X-Apple-Session-ID");
                    Arrays.fill(requests, (byte) 0);
                    Arrays.fill(buffer, (byte) 0);
                    if (sessionId2 == null) {
                        Logger.error("Server", "No SessioID,Continue read");
                        offset = 0;
                        continue;
                    } else {
                        handleRequest(this.socket, request, sessionId2);

                        if (request.getFirstLine().startsWith("POST /reverse HTTP/1.1")) {
                            toSend = true;
                            sessionId = sessionId2;
                        }

                        if (!request.getFirstLine().startsWith("HTTP/1.1 200 OK")) {
                            mainServer.removeSession(this.server, this.socket, sessionId2);
                        }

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
        }

        Logger.info("Server", "Client close socket with port " + this.port);

        if (this.playing) {
            for (int i = 0; i < this.server.sessions.size(); i++) {
                if (this.server.sessions.get(i).sessionId.equals(sessionId2)) {
                    if (this.server.sessions.get(i).sessionType == 0) {
                        mainServer.stopPlayback(this.server, 0, sessionId2);
                    } else {
                        if (this.server.sessions.get(i).sessionType == SessionType.PHOTO) {
                            mainServer.stopPlayback(this.server, SessionType.PHOTO, sessionId2);
                        } else if (this.server.sessions.get(i).sessionType == SessionType.SLIDESHOW) {
                            mainServer.stopPlayback(this.server, SessionType.SLIDESHOW, sessionId2);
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
        if (toSend == true) {
            for (int i = 0; i < this.server.sessions.size(); i++) {
                if (this.server.sessions.get(i).sessionId.equals(sessionId)) {
                    if (this.server.sessions.get(i).sessionType == 0) {
                        mainServer.stopPlayback(this.server, 0, sessionId);
                    } else {
                        if (this.server.sessions.get(i).sessionType == SessionType.PHOTO) {
                            mainServer.stopPlayback(this.server, SessionType.PHOTO, sessionId);
                        } else if (this.server.sessions.get(i).sessionType == SessionType.SLIDESHOW) {
                            mainServer.stopPlayback(this.server, SessionType.SLIDESHOW, sessionId);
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
