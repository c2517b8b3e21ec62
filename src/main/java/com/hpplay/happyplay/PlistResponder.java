/*
 * Builds complete HTTP/1.1 response strings for the AirPlay server, each with a Date header from
 * JDNS's GMT time and a blank line after the headers. Responses with a body go through ok, which
 * adds Content-Type and Content-Length. Property-list bodies place their key and value pairs
 * between PLIST_HEAD and PLIST_TAIL.
 */
package com.hpplay.happyplay;

import java.util.Locale;

/**
 * Builds the AirPlay server's complete HTTP responses: status line, headers and body.
 */
final class PlistResponder {
    private static final String PLIST_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n<dict>\n";
    private static final String PLIST_TAIL = "</dict>\n</plist>\n";

    static String formatDate() {
        return JDNS.getInstance().getGMTTime();
    }

    /**
     * Content-Length is the body's char count, which matches its byte count only while the body
     * stays single-byte text.
     */
    private static String ok(String contentType, String body) {
        return "HTTP/1.1 200 OK\r\nDate: " + formatDate() + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    final String buildResponse() {
        return "HTTP/1.1 200 OK\r\nDate: " + formatDate() + "\r\nContent-Length: 0\r\n\r\n";
    }

    /**
     * A 401 that asks for Digest authentication; realm and nonce are placed between the quotes as
     * given.
     */
    final String buildAuthChallenge(String realm, String nonce) {
        return "HTTP/1.1 401 Unauthorized\r\nDate: " + formatDate() + "\r\nWWW-Authenticate: Digest realm=\"" + realm
                + "\", nonce=\"" + nonce + "\"\r\nContent-Length: 0\r\n\r\n";
    }

    final String scrubResponse(float duration, float position) {
        // Locale.US keeps the decimal point a dot: 12.5 and 3 give "duration: 12.500000", a
        // newline, then "position: 3.000000".
        return ok("text/parameters", String.format(Locale.US, "duration: %f\nposition: %f", duration, position));
    }

    // rangeDuration is the length of the loaded and of the seekable time range, both from 0.
    final String playbackInfoResponse(float duration, float position, float rangeDuration, boolean playing,
            boolean readyToPlay, String sessionId) {
        // The same range text fills both loadedTimeRanges and seekableTimeRanges; a float such as
        // 30.5 is concatenated as "30.5".
        String range = "\t<array>\n\t\t<dict>\n\t\t\t<key>duration</key>\n\t\t\t<real>" + rangeDuration
                + "</real>\n\t\t\t<key>start</key>\n\t\t\t<real>0.0</real>\n\t\t</dict>\n\t</array>\n";
        // rate is 1 while playing and 0 otherwise; readyToPlay becomes the tag <true/> or <false/>
        // from the boolean's text.
        return ok("text/x-apple-plist+xml", PLIST_HEAD
                + "\t<key>duration</key>\n\t<real>" + duration + "</real>\n"
                + "\t<key>loadedTimeRanges</key>\n" + range
                + "\t<key>playbackBufferEmpty</key>\n\t<false/>\n"
                + "\t<key>playbackBufferFull</key>\n\t<false/>\n"
                + "\t<key>playbackLikelyToKeepUp</key>\n\t<true/>\n"
                + "\t<key>position</key>\n\t<real>" + position + "</real>\n"
                + "\t<key>rate</key>\n\t<real>" + (playing ? 1 : 0) + "</real>\n"
                + "\t<key>readyToPlay</key>\n\t<" + readyToPlay + "/>\n"
                + "\t<key>seekableTimeRanges</key>\n" + range
                + PLIST_TAIL);
    }

    // The values are those of the AirPlay TXT record (BonjourPublishThread); nativeInfo is the
    // native library's text, whose content is not known here, so it is not placed.
    final String serverInfoResponse(String macAddress, String nativeInfo) {
        // The feature bits are written as a decimal integer, 2525.
        return ok("text/x-apple-plist+xml", PLIST_HEAD
                + "\t<key>deviceid</key>\n\t<string>" + macAddress + "</string>\n"
                + "\t<key>features</key>\n\t<integer>" + 0x9DD + "</integer>\n"
                + "\t<key>model</key>\n\t<string>AppleTV2,1</string>\n"
                + "\t<key>srcvers</key>\n\t<string>150.33</string>\n"
                + PLIST_TAIL);
    }
}
