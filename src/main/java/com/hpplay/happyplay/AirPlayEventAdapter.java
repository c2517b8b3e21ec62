/*
 * Forwards posted playback events to mainServer as PLAYBACK events keyed by getSessionKey(event);
 * when the sessionID argument equals STOPPED, ENDED or ERROR, ignoring case, it first clears the
 * player's isPlaying and isStarted flags.
 */
package com.hpplay.happyplay;

final class AirPlayEventAdapter implements OnAirPlayEventListener {
    private mainServer server;

    AirPlayEventAdapter(mainServer svr) {
        this.server = svr;
    }

    @Override
    public final void OnPostEvent(String event, String sessionID, String value) {
        if (sessionID.equalsIgnoreCase(PlaybackState.STOPPED)
                || sessionID.equalsIgnoreCase(PlaybackState.ENDED)
                || sessionID.equalsIgnoreCase(PlaybackState.ERROR)) {
            this.server.player.isPlaying = false;
            this.server.player.isStarted = false;
        }
        this.server.sendPostEvent(sessionID, ServiceConstants.PLAYBACK, value, this.server.getSessionKey(event), event);
    }
}
