/*
 * Each method passes its tag and message to the android.util.Log call of one level and returns
 * nothing.
 */
package com.hpplay.happyplay;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log under its tag.
 */
public final class Logger {
    /**
     * log writes at info level, the same as info.
     */
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
