package com.hpplay.happyplay;

/**
 * Event categories and the slideshow purpose of POST /reverse.
 */
final class ServiceConstants {
    static final String CATEGORY_VIDEO = MediaTypes.VIDEO;
    static final String PLAYBACK = MediaTypes.VIDEO;
    static final String PURPOSE_SLIDESHOW = "slideshow";
}
