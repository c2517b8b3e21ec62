/*
 * Handed to the host app's player with each video (iControl.setVideoUrl); the player reports its
 * playback state through it, and the receiver passes the state on to the sender.
 */
package com.hpplay.happyplay;

public interface OnAirPlayEventListener {
    void OnPostEvent(String sessionId, String state, String value);
}
