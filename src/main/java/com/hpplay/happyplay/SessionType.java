package com.hpplay.happyplay;

/**
 * What an AirPlay connection is doing; a video session is 0.
 */
final class SessionType {
    static final int NONE = -1;
    static final int PHOTO = 1;
    static final int SLIDESHOW = 2;
}
