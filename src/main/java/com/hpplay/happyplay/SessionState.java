/*
 * Holds one process-wide set of session values as public mutable fields, reached through
 * getInstance: sockets, a decoder and surface, key and IV bytes, counters and flags. Any code can
 * read and write these fields directly. The class adds no locking around them, so threads sharing
 * it get only plain Java field visibility. The constructor sets the starting values, and
 * resetPositions later zeroes the position and duration.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.media.MediaCodec;
import android.view.Surface;

import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SessionState {
    /**
     * volatile lets the unlocked null check in getInstance see a fully built object, because the
     * constructor's writes happen before the reference is published.
     */
    private static volatile SessionState instance = null;
    private static final Lock instanceLock = new ReentrantLock();
    /**
     * Fields the constructor does not set, such as keepAlive, outWidth and deviceId, start at Java
     * defaults: false, 0 or null.
     */
    public boolean keepAlive;
    public boolean stopped;
    public int outWidth;
    public int outHeight;
    /**
     * boxedFlag is never assigned in the constructor, so it starts null rather than false, and
     * unboxing it before it is set throws NullPointerException.
     */
    public Boolean boxedFlag;
    public String deviceId;
    public String sessionId;
    public iControl remoteControl;
    public Context appContext;
    public String remoteAddress;
    public int screenWidth;
    public int screenHeight;
    public String deviceName;
    public int deviceType;
    public String clientName;
    public int clientVersion;
    public String serverName;
    public int channelCount;
    public String sourceUrl;
    public String mediaTitle;
    public boolean paused;
    public boolean loading;
    public int errorCode;
    public int positionMs;
    public int durationMs;
    public boolean started;
    public boolean active;
    public float volume;
    public int port;
    public boolean ready;
    public boolean muted;
    public String password;
    public String userName;
    public String appName;
    public String pin;
    public String token;
    public long startTime;
    public int sequence;
    public boolean playing;
    public boolean buffering;
    public boolean seeking;
    public boolean looping;
    public boolean fullscreen;
    public Socket controlSocket;
    public Socket dataSocket;
    public String sdpText;
    public String sessionCookie;
    public String uuidText;
    public boolean mirroring;
    public boolean airplay;
    public boolean reverse;
    public boolean secure;
    public int receivedBytes;
    public int renderedFrames;
    public int receivedPackets;
    public int frameCount;
    public int queueOffset;
    public int rotation;
    public int queueSize;
    public int queueCount;
    public MediaCodec decoder;
    public Surface surface;
    public boolean audioEnabled;
    public boolean videoEnabled;
    public int audioBufferSize;
    public int videoBufferSize;
    public boolean hasAudio;
    public boolean hasVideo;
    public boolean useTcp;
    public byte[] aesKey;
    public short keyLength;
    public byte[] aesIv;
    public short ivLength;
    public boolean encrypted;
    public boolean authenticated;
    public boolean verified;
    public int fileServerPort;
    public int state;
    public String serviceName;
    public int serviceId;
    public String extraInfo;
    public long lastUpdate;
    public int timeoutMs;
    public boolean useClientBonjour;
    public boolean finished;
    public boolean[] channelBusy;
    public ServiceProfile[] serviceProfiles;
    public boolean initialized;
    // The daemon's data directory; mainServer's cache and the temp files live under it.
    public String dataDir;
    // The Photo screen is showing (raised and cleared with ready).
    public boolean connected;
    // The DLNA renderer's last video: retries so far and the buffer size for the player.
    public int retryCount;
    public int bufferSize;
    // Set by mainServer (watchedDuration is the access log's watched time; nothing in this tree
    // sets it or reads the others yet).
    public boolean connecting;
    public float watchedDuration;
    public int videoState;
    public int videoWidth;
    public int mirrorConnectionCount;

    public SessionState() {
        this.positionMs = 0;
        this.durationMs = 0;
        this.started = false;
        this.active = false;
        this.volume = 0.0f;
        this.port = 0;
        this.ready = false;
        this.muted = false;
        this.password = "";
        this.userName = "";
        this.appName = "";
        this.pin = "";
        this.token = "";
        this.startTime = 0;
        this.sequence = 0;
        this.playing = false;
        this.buffering = false;
        this.seeking = false;
        this.looping = false;
        this.fullscreen = false;
        this.controlSocket = null;
        this.dataSocket = null;
        this.sdpText = null;
        this.sessionCookie = null;
        this.uuidText = "";
        this.mirroring = false;
        this.airplay = false;
        this.reverse = false;
        this.secure = false;
        this.receivedBytes = 0;
        this.renderedFrames = 0;
        this.receivedPackets = 0;
        this.frameCount = 0;
        this.queueOffset = 0;
        this.rotation = 0;
        this.queueSize = 0;
        this.queueCount = 0;
        this.decoder = null;
        this.surface = null;
        Boolean.valueOf(false);
        this.audioEnabled = false;
        this.videoEnabled = false;
        this.audioBufferSize = 0;
        this.videoBufferSize = 0;
        this.hasAudio = false;
        this.hasVideo = false;
        this.useTcp = true;
        // Key and IV begin as one-byte arrays while keyLength and ivLength read 0, so the array
        // lengths and these counts differ from the start.
        this.aesKey = new byte[1];
        this.keyLength = (short) 0;
        this.aesIv = new byte[1];
        this.ivLength = (short) 0;
        this.encrypted = false;
        this.authenticated = false;
        this.verified = false;
        this.fileServerPort = 0;
        this.state = -2;
        this.serviceName = "AirPlay";
        this.serviceId = -1;
        this.extraInfo = "";
        this.lastUpdate = 0;
        // Starts at 300000; read as milliseconds, as the name says, that is 300 seconds.
        this.timeoutMs = 300000;
        this.useClientBonjour = false;
        this.finished = false;
        // Both arrays have 10 slots, indexes 0 to 9: channelBusy starts all false and
        // serviceProfiles all null until entries are stored.
        this.channelBusy = new boolean[10];
        this.serviceProfiles = new ServiceProfile[10];
        // Set as the last step, so it reads true on any instance that getInstance hands out.
        this.initialized = true;
    }

    /**
     * The first null check skips the lock once the instance exists; the second, under the lock,
     * stops two threads that both saw null from each creating one.
     */
    public static SessionState getInstance() {
        if (instance == null) {
            instanceLock.lock();
            if (instance == null) {
                instance = new SessionState();
            }
            instanceLock.unlock();
        }
        return instance;
    }

    /**
     * Sets positionMs and durationMs to 0; no other field changes.
     */
    public final void resetPositions(int positionMs,
                                     int durationMs,
                                     int timeoutMs,
                                     boolean secure,
                                     boolean reverse,
                                     String token) {
        this.positionMs = 0;
        this.durationMs = 0;
    }
}
