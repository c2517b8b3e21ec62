/*
 * Parses one buffered HTTP request or response. The bytes up to the first blank line become the
 * header text and the rest, up to length, the body; each "Name: value" line is kept in two
 * parallel vectors for getHeader, with Content-Type and Content-Length picked out on the way.
 * Input that fails a check is kept raw and marked invalid.
 */
package com.hpplay.happyplay;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpRequest {
    private String firstLine;
    private String headerText;
    private String body;
    private long contentLength;
    private String contentType;
    private int bodyLength;
    private int totalLength;
    private boolean valid;
    private byte[] rawBytes;
    private Vector headerNames;
    private Vector headerValues;

    public HttpRequest(byte[] data, int length) {
        this.firstLine = "";
        this.headerText = null;
        this.body = null;
        this.contentLength = 0;
        this.contentType = "";
        this.bodyLength = 0;
        this.totalLength = 0;
        this.valid = true;
        this.totalLength = length;
        this.headerNames = new Vector();
        this.headerValues = new Vector();
        String dataStr = new String(data);
        // Example: "GET / HTTP/1.1\r\nA: b\r\n\r\nxy" with length 26 gives headerEnd 20 and a body
        // of 26 - 20 - 4 = 2 bytes. With MULTILINE, any line starting with HTTP/, GET /, POST / or
        // PUT / passes, not only the first.
        int headerEnd = dataStr.indexOf("\r\n\r\n");
        // flags 42: CASE_INSENSITIVE | MULTILINE | DOTALL
        if (headerEnd >= 0 && this.totalLength <= data.length && headerEnd + 4 <= this.totalLength
                && Pattern.compile(new String("(^HTTP)/+.*|(^GET) /.*|(^POST) /.*|(^PUT) /.*"), 42).matcher(dataStr).find()) {
            this.bodyLength = this.totalLength - headerEnd - 4;
            this.rawBytes = new byte[this.bodyLength];
            System.arraycopy(data, headerEnd + 4, this.rawBytes, 0, this.totalLength - headerEnd - 4);
            this.body = new String(this.rawBytes);
            byte[] headerBytes = new byte[headerEnd + 4];
            System.arraycopy(data, 0, headerBytes, 0, headerEnd + 4);
            this.headerText = new String(headerBytes);
            String[] lines = this.headerText.split("\\r\\n");
            if (lines.length > 0) {
                this.firstLine = lines[0];
            }
            // A line is kept only if it has ": ". The Content-Type and Content-Length checks below
            // compare names case-sensitively, so "content-length: 5" is stored but not read as the
            // length.
            Pattern p = Pattern.compile("(.+): (.+)\\r\\n", 8);
            Matcher m = p.matcher(this.headerText);
            while (m.find()) {
                if (m.group(1).contentEquals("Content-Type")) {
                    this.contentType = m.group(2);
                }
                if (m.group(1).contentEquals("Content-Length")) {
                    try {
                        // A non-numeric Content-Length marks the request invalid, but parsing goes
                        // on. The value is only reported; bodyLength comes from length, not from
                        // this header.
                        this.contentLength = Long.valueOf(m.group(2)).longValue();
                    } catch (NumberFormatException e) {
                        this.valid = false;
                    }
                }
                if (m.group(1).contentEquals("User-Agent")) {
                    m.group(2);
                }
                if (m.group(1).contentEquals("X-Apple-Session-ID")) {
                    m.group(2);
                }
                this.headerNames.add(m.group(1));
                this.headerValues.add(m.group(2));
            }
            // When the sender gave no session ID, a fixed all-zero one is added, so getHeader
            // never returns null for this name.
            if (getHeader("X-Apple-Session-ID") == null) {
                this.headerNames.add("X-Apple-Session-ID");
                this.headerValues.add("00000000-0000-0000-0000-000000000000");
            }
            m.groupCount();
            return;
        }
        // On this path rawBytes is the caller's whole array, firstLine stays empty, and headerText
        // and body stay null.
        this.rawBytes = data;
        this.valid = false;
    }

    public final String getHeader(String name) {
        // The lookup is exact-case, and with duplicate headers the first one wins.
        int index = this.headerNames.indexOf(name);
        if (index == -1) {
            return null;
        }
        return (String) this.headerValues.elementAt(index);
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final long getContentLength() {
        return this.contentLength;
    }

    public final int getBodyLength() {
        return this.bodyLength;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final String getBody() {
        return this.body;
    }

    public final String getFirstLine() {
        return this.firstLine;
    }

    public final String getHeaderText() {
        return this.headerText;
    }

    public final byte[] getRawBytes() {
        return this.rawBytes;
    }

    @Override
    public final String toString() {
        return this.headerText;
    }
}
