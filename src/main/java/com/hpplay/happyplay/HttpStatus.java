/*
 * Status of a Response; getDescription gives the code and reason phrase of the status line.
 */
package com.hpplay.happyplay;

public enum HttpStatus {
    OK(200, "OK"),
    PARTIAL_CONTENT(206, "Partial Content");

    private final int code;
    private final String reason;

    HttpStatus(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public String getDescription() {
        return this.code + " " + this.reason;
    }
}
