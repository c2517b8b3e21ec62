/*
 * The host app's player. The host implements it and hands it in through new AllCast(context,
 * control); the AirPlay server and the DLNA renderer drive it. Sessions are named by the sender's
 * session id ("dlna_with_no_session_id" for DLNA); times are in milliseconds.
 */
package com.hpplay.happyplay;

public interface iControl {
    void setVideoUrl(String sessionId, String url, float startPosition, String protocol, String clientName,
            OnAirPlayEventListener listener);

    void play(String sessionId);

    void pause(String sessionId);

    void stop(String sessionId);

    void seekTo(String sessionId, int positionMs);

    int getDuration(String sessionId);

    int getCurrentPosition(String sessionId);

    boolean isPlaying(String sessionId);

    void setVolume(String sessionId, int volume);

    void setMute(String sessionId, boolean mute);

    void onPhotoDisplay(String sessionId, String path, String clientName);

    void onPhotoDispose();

    void onScreenCodeShow(String code, int timeoutMs);

    void onScreenCodeDispose(String code);
}
