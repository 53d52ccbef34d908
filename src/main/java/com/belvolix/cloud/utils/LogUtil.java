package com.belvolix.cloud.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, so that debug output can be switched off in one place.
 * Errors are always logged.
 */
public class LogUtil {
    /** Set to false to silence d() and i(). */
    private static final boolean DEBUG = true;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
