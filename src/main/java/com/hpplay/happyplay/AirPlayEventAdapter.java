/*
 * Handed to the host's player with each video (iControl.setVideoUrl): forwards each state the
 * player posts to the sender as a video event on the session's event socket; when the state is
 * STOPPED, ENDED or ERROR, ignoring case, it first clears the video playing and starting flags.
 */
package com.hpplay.happyplay;

final class AirPlayEventAdapter implements OnAirPlayEventListener {
    private mainServer server;

    AirPlayEventAdapter(mainServer svr) {
        this.server = svr;
    }

    @Override
    public final void OnPostEvent(String sessionId, String state, String value) {
        if (state.equalsIgnoreCase(PlaybackState.STOPPED)
                || state.equalsIgnoreCase(PlaybackState.ENDED)
                || state.equalsIgnoreCase(PlaybackState.ERROR)) {
            this.server.sessionState.muted = false;
            this.server.sessionState.connecting = false;
        }
        mainServer.postEvent(this.server, state, ServiceConstants.PLAYBACK, value, this.server.getSessionSocket(sessionId), sessionId);
    }
}
