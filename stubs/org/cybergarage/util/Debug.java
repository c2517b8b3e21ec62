/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.util.Debug, which no
 * registry serves: only the members this tree calls. Logs through android.util.Log while on.
 */
package org.cybergarage.util;

import android.util.Log;

public final class Debug {
    private static boolean enabled = true;

    public static void on() {
        enabled = true;
    }

    public static void off() {
        enabled = false;
    }

    public static void d(String tag, String msg) {
        if (enabled)
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void warning(Exception e) {
        Log.w("CyberGarage", e);
    }
}
