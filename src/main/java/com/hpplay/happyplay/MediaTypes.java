package com.hpplay.happyplay;

/**
 * Media categories: the DLNA renderer's media type and the category of an AirPlay event.
 */
public final class MediaTypes {
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";
    public static final String IMAGE = "image";
}
