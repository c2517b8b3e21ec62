/*
 * Builds, reads and writes HTTP-style messages, mainly SSDP datagrams: parse turns received bytes
 * into an HttpMessage, and toBytes turns one back into bytes to send. A message is a request when
 * method is set and a response otherwise, and toBytes picks the start line by that test. Headers
 * live in one Hashtable, and every header method finds a name by a case-insensitive scan, so a
 * name is stored under the spelling last given to setHeader.
 */
package app.net;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * An HTTP or SSDP message: a request (method and uri set) or a response (status code and message),
 * its headers and its body. Header names are matched without regard to case.
 */
public final class HttpMessage
{
    /**
     * Null marks a response; parse sets it only for request lines, and toBytes checks it to choose
     * the start line.
     */
    public String method;
    public String uri;
    public int statusCode;
    public String statusMessage;
    /**
     * Keyed by the name as given, but lookups scan all keys, so a table holding "Host" still
     * answers getHeader("HOST").
     */
    public Hashtable<String, String> headers = new Hashtable<String, String>();
    public byte[] body;

    /**
     * The value of the header, or "" when the message has none.
     */
    public final String getHeader(final String name)
    {
        final Enumeration<String> names = headers.keys();
        while (names.hasMoreElements())
        {
            final String key = names.nextElement();
            if (key.equalsIgnoreCase(name))
            {
                return headers.get(key);
            }
        }
        // Returning "" instead of null lets callers such as addHeader test length() without a null
        // check.
        return "";
    }

    /**
     * Replaces the header of that name.
     */
    public final void setHeader(final String name, final String value)
    {
        final Enumeration<String> names = headers.keys();
        while (names.hasMoreElements())
        {
            final String key = names.nextElement();
            if (key.equalsIgnoreCase(name))
            {
                // Every key that matches regardless of case is dropped, so "host" and "HOST" never
                // both remain.
                headers.remove(key);
            }
        }
        headers.put(name, value);
    }

    /**
     * Adds a header; a repeated header is joined to the first with a comma.
     */
    public final void addHeader(final String name, final String value)
    {
        final String old = getHeader(name);
        // An existing empty value counts as absent; with "a" already present, adding "b" stores
        // "a, b".
        setHeader(name, old.length() == 0 ? value : old + ", " + value);
    }

    public final void setBody(final byte[] body)
    {
        this.body = body;
    }

    public final void setBody(final String text)
    {
        try
        {
            body = text.getBytes("UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            body = text.getBytes();
        }
    }

    /**
     * The body as UTF-8 text, "" when there is none.
     */
    public final String getBody()
    {
        if (body == null)
        {
            return "";
        }
        try
        {
            return new String(body, "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            return new String(body);
        }
    }

    public final HttpEntity getEntity()
    {
        return body == null ? null : new ByteArrayEntity(body);
    }

    /**
     * The message as sent over UDP: start line, headers, an empty line and the body.
     */
    public final byte[] toBytes()
    {
        final StringBuilder text = new StringBuilder();
        if (method != null)
        {
            text.append(method).append(' ').append(uri).append(" HTTP/1.1\r\n");
        }
        else
        {
            text.append("HTTP/1.1 ").append(statusCode).append(' ').append(statusMessage).append("\r\n");
        }
        final Enumeration<String> names = headers.keys();
        while (names.hasMoreElements())
        {
            final String name = names.nextElement();
            final String value = headers.get(name);
            // An empty value is written without the space, as "EXT:"; headers come out in the
            // Hashtable's order, not the order they were set.
            text.append(name).append(value.length() == 0 ? ":" : ": ").append(value).append("\r\n");
        }
        text.append("\r\n");

        final byte[] head = text.toString().getBytes();
        final int bodyLength = body == null ? 0 : body.length;
        final byte[] data = new byte[head.length + bodyLength];
        System.arraycopy(head, 0, data, 0, head.length);
        if (bodyLength > 0)
        {
            System.arraycopy(body, 0, data, head.length, bodyLength);
        }
        return data;
    }

    /**
     * Reads a message received over UDP. A start line beginning with "HTTP/" makes a response.
     */
    public static HttpMessage parse(final byte[] data, final int offset, final int length)
    {
        final HttpMessage message = new HttpMessage();
        final String text;
        try
        {
            // ISO-8859-1 maps each byte to one char, so indexes in text equal byte offsets from
            // offset, which lets bodyStart index data below.
            text = new String(data, offset, length, "ISO-8859-1");
        }
        catch (final UnsupportedEncodingException e)
        {
            return message;
        }

        // The head ends at the first blank line; with no blank line, the whole datagram is head
        // and there is no body.
        int end = text.indexOf("\r\n\r\n");
        int bodyStart = end + 4;
        if (end < 0)
        {
            end = text.length();
            bodyStart = end;
        }
        final String[] lines = text.substring(0, end).split("\r?\n");

        // The limit of 3 keeps spaces in the reason phrase: "HTTP/1.1 404 Not Found" gives code
        // 404 and message "Not Found".
        final String[] start = lines[0].split(" ", 3);
        if (start[0].startsWith("HTTP/"))
        {
            try
            {
                message.statusCode = Integer.parseInt(start[1]);
            }
            catch (final RuntimeException e)
            {
                // A missing or non-numeric status code becomes 0 rather than failing the parse.
                message.statusCode = 0;
            }
            message.statusMessage = start.length > 2 ? start[2] : "";
        }
        else
        {
            message.method = start[0];
            message.uri = start.length > 1 ? start[1] : "";
        }

        for (int i = 1; i < lines.length; ++i)
        {
            final int colon = lines[i].indexOf(':');
            // Lines with no colon or a leading colon are skipped; repeated names are joined by
            // addHeader.
            if (colon > 0)
            {
                message.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }

        // Example: length 20 with the blank line at 14 gives bodyStart 18 and a 2-byte body.
        if (bodyStart < length)
        {
            message.body = new byte[length - bodyStart];
            System.arraycopy(data, offset + bodyStart, message.body, 0, message.body.length);
        }
        return message;
    }
}
