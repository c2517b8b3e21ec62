package com.hpplay.happyplay;

/**
 * Playback states of an AirPlay event (POST /event), as the sender and the host's player name them.
 */
final class PlaybackState {
    static final String PLAYING = "playing";
    static final String LOADING = "loading";
    static final String STOPPED = "stopped";
    static final String ENDED = "ended";
    static final String ERROR = "error";
}
