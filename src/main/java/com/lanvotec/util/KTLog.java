/*
 * Sends SDK messages to android.util.Log behind one static switch. The switch starts off and
 * affects only debug and info output.
 */
package com.lanvotec.util;

import android.util.Log;

/**
 * SDK logging. Debug and info lines are written only while debug logging is enabled; warnings and
 * errors are always written.
 */
public class KTLog {

    /**
     * Starts false, so debug and info lines stay silent until setDebugEnabled(true) is called.
     */
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isEnabled() {
        // Reports only the debug switch; warnings and errors are written whatever it says.
        return debugEnabled;
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            // The Throwable's stack trace is logged too, under the same switch.
            Log.d(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
