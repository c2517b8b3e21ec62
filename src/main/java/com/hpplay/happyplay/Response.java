/*
 * Builds one HTTP/1.1 response and writes it to a connection stream: status line, a Date header,
 * any stored headers, content headers, a blank line, then the body copied in 16 KB blocks. A Range
 * request header, given through the four-argument constructor, makes send skip that many leading
 * body bytes and shrink Content-Length to match. send closes both the output stream and the body
 * stream, so each Response is written once and the caller must not use the stream afterwards.
 */
package com.hpplay.happyplay;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class Response {
    private InputStream data;
    private String mimeType;
    /**
     * Set only by the four-argument constructor; send reads nothing from it but a Range entry.
     */
    private Map requestHeaders;
    /**
     * Both constructors start this map empty and nothing in this class fills it, so send always
     * emits its own Date line.
     */
    private Map responseHeaders;
    private HttpStatus status;

    public Response(HttpStatus Status, String MimeType, InputStream Data,
            Map header) {
        this.responseHeaders = new HashMap();
        this.status = Status;
        this.mimeType = MimeType;
        this.data = Data;
        this.requestHeaders = header;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch does not run in practice;
     * requestHeaders stays null here, so Range is never applied.
     */
    public Response(HttpStatus Status, String MimeType, String data) {
        this.responseHeaders = new HashMap();
        this.status = Status;
        this.mimeType = MimeType;
        try {
            this.data = new ByteArrayInputStream(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
    }

    final void send(OutputStream outputStream) {
        String mime = this.mimeType;
        // A fresh formatter per call means concurrent sends never share one SimpleDateFormat,
        // whose formatting state is mutable.
        SimpleDateFormat gmtFrmt = new SimpleDateFormat(
                "E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // Error is not an IOException, so a null status escapes the catch below and reaches
            // the caller.
            if (this.status == null) {
                throw new Error("sendResponse(): Status can't be null.");
            }
            // Start offset taken from the first Range header, matched case-insensitively. Only the
            // text before "-" is parsed, after any "bytes=" unit: "bytes=100-199" and "100-199"
            // give 100, while "-500" has its dash at index 0, leaving 0, which sends the whole body.
            int pending = 0;
            if (this.requestHeaders != null) {
                for (String key : (Set<String>) this.requestHeaders.keySet()) {
                    String value = (String) this.requestHeaders.get(key);
                    if (key.toLowerCase().equals("range")) {
                        int pos = value.indexOf("-");
                        if (pos > 0) {
                            try {
                                value = value.substring(0, pos);
                                if (value.startsWith("bytes=")) {
                                    value = value.substring(6);
                                }
                                pending = Integer.valueOf(value);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        // only the first range header counts
                        break;
                    }
                }
            }
            PrintWriter pw = new PrintWriter(outputStream);
            pw.print("HTTP/1.1 " + (pending > 0 && this.data != null ? HttpStatus.PARTIAL_CONTENT : this.status).getDescription() + " \r\n");
            if (this.responseHeaders == null
                    || this.responseHeaders.get("Date") == null) {
                pw.print("Date: " + gmtFrmt.format(new Date()) + "\r\n");
            }
            if (this.responseHeaders != null) {
                for (String key : (Set<String>) this.responseHeaders.keySet()) {
                    String value = (String) this.responseHeaders.get(key);
                    pw.print(key + ": " + value + "\r\n");
                }
            }
            if (mime != null) {
                pw.print("Content-Type: " + mime + "\r\n");
                if (this.data != null) {
                    // Depends on available() reporting the whole remaining length, as
                    // ByteArrayInputStream does; for a 1000-byte body and offset 100 this prints
                    // 900.
                    pw.print("Content-Length: "
                            + (this.data.available() - pending) + "\r\n");
                    pw.print("Accept-Ranges: bytes\r\n");
                }
                if (pending > 0 && this.data != null) {
                    // With the same numbers this line reads "Content-Range: bytes 100-999/1000".
                    pw.print("Content-Range: bytes " + pending + "-"
                            + (this.data.available() - 1) + "/"
                            + this.data.available() + "\r\n");
                }
            }
            pw.print("\r\n");
            pw.flush();
            if (this.data != null) {
                if (pending > 0) {
                    // Skipping comes after the headers so the body starts at the offset; amount is
                    // then read again, giving 900 in the example.
                    this.data.skip(pending);
                }
                int amount = this.data.available();
                byte[] buff;
                int read;
                // Each read asks for at most 16384 bytes or what is left, so 40000 bytes go out as
                // 16384, 16384 and 7232; a read of zero or less ends the copy early.
                for (buff = new byte[16384]; amount > 0; amount -= read) {
                    read = this.data.read(buff, 0,
                            amount > buff.length ? buff.length : amount);
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(buff, 0, read);
                }
            }
            outputStream.flush();
            outputStream.close();
            if (this.data != null) {
                this.data.close();
            }
        } catch (IOException ioe) {
            // the caller closes the connection; the body stream is closed here
            try {
                if (this.data != null) {
                    this.data.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static void sendText(OutputStream out, HttpStatus status, String text) {
        new Response(status, "text/plain", text).send(out);
    }
}
