/*
 * Builds and reads HTTP Digest authentication headers without keeping any state between calls.
 * parseDigestParams turns a received challenge into a key/value map. buildDigestHeader feeds that
 * map, plus a password, method and URI, into three md5Hex calls to form the Authorization value.
 * md5Hex does the hashing and the lowercase hex encoding.
 */
package com.hpplay.happyplay;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class DigestAuth {
    static {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    public static String md5Hex(String text) {
        byte[] bytes;
        try {
            // UTF-8 keeps the digest the same across devices; the platform-default bytes are used
            // only if that charset is reported missing.
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(bytes);
            byte[] digest = instance.digest();
            char[] hexChars = new char[32];
            int i = 0;
            int pos = 0;
            while (i < 16) {
                byte value = digest[i];
                int next = pos + 1;
                // The mask is needed because the byte is sign-extended: 0xAB is the int -85, and
                // -85 >>> 4 is 0x0FFFFFFA, so & 15 gives 10 ('a'), while value & 15 gives 11
                // ('b').
                hexChars[pos] = hexDigits[(value >>> 4) & 15];
                pos = next + 1;
                hexChars[next] = hexDigits[value & 15];
                i++;
            }
            return new String(hexChars);
        } catch (Exception e) {
            e.printStackTrace();
            // If MD5 cannot be obtained the caller gets null, and buildDigestHeader would then
            // place the text "null" into the next hash and the header.
            return null;
        }
    }

    /**
     * Computes response = MD5(HA1:nonce:HA2), where HA1 = MD5(username:realm:password) and HA2 =
     * MD5(method:uri), with no qop or cnonce; a key missing from the map appears as the text
     * "null" in both the hashes and the header.
     */
    public static String buildDigestHeader(Map map, String password, String method,
                                           String uri) {
        String username = (String) map.get("username");
        String realm = (String) map.get("realm");
        String nonce = (String) map.get("nonce");
        String ha1 = md5Hex(new StringBuilder(String.valueOf(username)).append(":").append(realm).append(":").append(password).toString());
        String ha2 = md5Hex(new StringBuilder(String.valueOf(method)).append(":").append(uri).toString());
        return new StringBuilder("Digest username=\"").append(username).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"").append(md5Hex(new StringBuilder(String.valueOf(ha1)).append(":").append(nonce).append(":").append(ha2).toString())).append("\"").toString();
    }

    public static Map parseDigestParams(String header) {
        HashMap params = new HashMap();
        // Code 32 is the space that ends the scheme word, such as Digest; a header with no space
        // gives -1, and the substring below then throws.
        int indexOf = header.indexOf(32);
        header.substring(0, indexOf);
        // Parameters are split at each comma that starts the next key, so values may be quoted
        // (username="a") or not (algorithm=MD5).
        for (String part : header.substring(indexOf + 1).replaceAll("\r\n", " ").split(",\\s*(?=[\\w-]+=)")) {
            // Each part needs an '=', or the substring below throws; a key that repeats keeps its
            // last value in the map.
            int separator = part.indexOf("=");
            String key = part.substring(0, separator).trim();
            String value = part.substring(separator + 1).trim();
            if (value.startsWith("\"")) {
                value = value.substring(1);
            }
            // Only one quote is removed at each end, so "abc" becomes abc; a lone quote is empty
            // after the first strip, and the length check keeps charAt from reading index -1.
            if (value.length() > 0 && value.charAt(value.length() - 1) == '\"') {
                value = value.substring(0, value.length() - 1);
            }
            params.put(key, value);
        }
        return params;
    }
}
