/*
 * Holds the string constants shared across the program: username and realm pairs, Android
 * broadcast action names used between the app screens and the daemon service, and one fixed data
 * file path. Nothing here runs; a sender and a receiver only meet when they use the identical
 * string, so editing a value changes the action every registered receiver must match.
 */
package com.hpplay.happyplay;

public class mainConst {
    /**
     * Each username is paired with a realm of the same text, one pair for AirPlay and one for
     * iTunes.
     */
    public static final String airplayusername = "AirPlay";
    public static final String airplayrealm = "AirPlay";
    public static final String airtunesusername = "iTunes";
    public static final String airtunesrealm = "iTunes";

    //应用界面与daemon的界面 广播交互
    public static final String NOT_SUPPORT = "com.hpplaysdk.happyplay.NOT_SUPPORT";
    /**
     * Most actions use the prefix "com.hpplaysdk.happyplay."; a receiver compares the exact
     * string, so both sides of an event must take it from here or spell it identically.
     */
    public static final String READY = "com.hpplaysdk.happyplay.READY";
    public static final String WAIT = "com.hpplaysdk.happyplay.WAIT";
    public static final String STOP = "com.hpplaysdk.happyplay.STOP";
    public static final String PLAY = "com.hpplaysdk.happyplay.PLAY";
    public static final String PAUSE = "com.hpplaysdk.happyplay.PAUSE";
    public static final String SEEK = "com.hpplaysdk.happyplay.SEEK";
    public static final String VOLUME = "com.hpplaysdk.happyplay.VOLUME";
    public static final String MUTE = "com.hpplaysdk.happyplay.MUTE";
    public static final String NEW_VERSION = "com.hpplaysdk.happyplay.NEW_VERSION";
    public static final String UPDATE_FAILED = "com.hpplaysdk.happyplay.UPDATE_FAILED";
    public static final String NONE_NEW_VERSION = "com.hpplaysdk.happyplay.NONE_NEW_VERSION";
    /**
     * These four drop the happyplay segment from the prefix; receivers compare against these
     * values, not the constant names.
     */
    public static final String LOW_MEMORY = "com.hpplaysdk.LOW_MEMORY";
    public static final String DETECT_SERVER = "com.hpplaysdk.DETECT_SERVER";
    public static final String SERVER_OFFLINE = "com.hpplaysdk.SERVER_OFFLINE";
    public static final String WIFI_DISABLE = "com.hpplaysdk.WIFI_DISABLE";
    public static final String CHANGE_NAME = "com.hpplaysdk.devicename.CHANGED";
    public static final String MIRROR_SIZE_ADJUST = "com.hpplaysdk.happyplay.MIRROR_SIZE_ADJUST";
    public static final String MIRROR_SIZE_CHANGED = "com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED";
    public static final String MIRROR_DISPLAYMODE_CHANGED = "com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED";
    public static final String MIRROR_BACK_PRESSED = "com.hpplaysdk.happyplay.MIRROR_BACK_PRESSED";
    /**
     * Carries an extra "aw" segment, the same one used by the status request and mdns reply
     * actions handled in DaemonReceiver.
     */
    public static final String SCREEN_MIRROR_STATUS = "com.hpplaysdk.happyplay.aw.SCREEN_MIRROR_STATUS";
    public static final String QUERY_AIRPLAY_STATUS = "com.hpplaysdk.happyplay.QUERY_AIRPLAY_STATUS";
    public static final String QUERY_DLNA_STATUS = "com.hpplaysdk.happyplay.QUERY_DLNA_STATUS";
    public static final String MIRROR_START = "com.hpplaysdk.happyplay.MIRROR_START";
    public static final String MIRROR_STOP = "com.hpplaysdk.happyplay.MIRROR_STOP";

    //jmdns服务的广播接收命令
    public static final String JMDNS_REMOVE = "com.hpplaysdk.jmdns.REOVE";
    /**
     * DaemonReceiver tests the literal values of the jmdns and DLNA renderer actions, including
     * "com.hpplaysdk.jmdns.REOVE" and "com.hpplaysdk.jmdns.REPUBLSH", rather than these constants,
     * so the text of each value must stay exactly as written.
     */
    public static final String JMDNS_START = "com.hpplaysdk.jmdns.START";
    public static final String JMDNS_STOP = "com.hpplaysdk.jmdns.STOP";
    public static final String JMDNS_NEW_PORT = "com.hpplaysdk.jmdns.NEWPORT";
    public static final String JMDNS_REPUBLSH = "com.hpplaysdk.jmdns.REPUBLSH";

    //dlna渲染服务器命令
    public static final String DLNA_RENDER_START = "com.hpplaysdk.happyplay.DLNA_RENDER_START";
    public static final String DLNA_RENDER_STOP = "com.hpplaysdk.happyplay.DLNA_RENDER_STOP";
    public static final String DLNA_RENDER_RESTART = "com.hpplaysdk.happyplay.DLNA_RENDER_RESTART";

    //音乐广播
    public static final String AIRPLAY_START_MUSIC = "com.hpplaysdk.music.AIRPLAY_START_MUSIC";
    /**
     * AirPlay and DLNA audio events are separate actions, so a listener that handles both
     * protocols must register for each.
     */
    public static final String AIRPLAY_MUSIC_FLUSH = "com.hpplaysdk.music.AIRPLAY_MUSIC_FLUSH";
    public static final String AIRPLAY_MUSIC_PROGRESS = "com.hpplaysdk.music.AIRPLAY_MUSIC_PROGRESS";
    public static final String AIRPLAY_MUSIC_DMAP = "com.hpplaysdk.music.AIRPLAY_MUSIC_DMAP";
    public static final String AIRPLAY_MUSIC_IMAGE = "com.hpplaysdk.music.AIRPLAY_MUSIC_IMAGE";
    public static final String AIRPLAY_STOP_MUSIC = "com.hpplaysdk.music.AIRPLAY_STOP_MUSIC";
    public static final String DLNA_PLAY_MUSIC = "com.hpplaysdk.music.DLNA_PLAY_MUSIC";
    public static final String DLNA_STOP_MUSIC = "com.hpplaysdk.music.DLNA_STOP_MUSIC";
    public static final String DLNA_START_MUSIC = "com.hpplaysdk.music.DLNA_START_MUSIC";
    public static final String DLNA_SEEK_MUSIC = "com.hpplaysdk.music.DLNA_SEEK_MUSIC";
    public static final String DLNA_VOLUME_MUSIC = "com.hpplaysdk.music.DLNA_VOLUME_MUSIC";
    public static final String DLNA_MUTE_MUSIC = "com.hpplaysdk.music.DLNA_MUTE_MUSIC";
    public static final String DLNA_MUSIC_META = "com.hpplaysdk.music.DLNA_MUSIC_META";
    public static final String DLNA_MUSIC_IMAGE = "com.hpplaysdk.music.DLNA_MUSIC_IMAGE";
    public static final String DLNA_PAUSE_MUSIC = "com.hpplaysdk.music.DLNA_PAUSE_MUSIC";

    //照片广播
    public static final String STOP_SLIDER = "com.hpplaysdk.photo.STOP_SLIDER";
    /**
     * Slide-show actions use the "com.hpplaysdk.photo." prefix; the user-stop actions are split by
     * protocol like the music ones.
     */
    public static final String C_IMAGE = "com.hpplaysdk.photo.C_IMAGE";
    public static final String P_IMAGE = "com.hpplaysdk.photo.P_IMAGE";
    public static final String N_IMAGE = "com.hpplaysdk.photo.N_IMAGE";
    public static final String DLNA_STOP_SLIDER_BY_USER = "com.hpplaysdk.photo.DLNA_STOP_SLIDER_BY_USER";
    public static final String AIRPLAY_STOP_SLIDER_BY_USER = "com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER";

    //daemon服务广播
    public static final String daemonStart = "com.hpplaysdk.happyplay.StartDaemon";
    /**
     * Start, stop and restart actions for the daemon service share one prefix and differ only in
     * the last segment.
     */
    public static final String daemonStop = "com.hpplaysdk.happyplay.StopDaemon";
    public static final String daemonRestart = "com.hpplaysdk.happyplay.RestartDaemon";


    /**
     * A fixed absolute path under /mnt/sdcard rather than one obtained from Android's Environment,
     * so it only resolves on devices whose external storage is mounted there.
     */
    public static final String mFile = "/mnt/sdcard/allcast/happyplay.dat";
}
