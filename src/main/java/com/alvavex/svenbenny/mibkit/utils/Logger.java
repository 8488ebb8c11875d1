/*
 * Thin wrappers over android.util.Log, with debug, error and exception acting as aliases of the
 * short forms. Messages pass through String.valueOf, so a null message is logged as "null" rather
 * than handed to Log as null. None of these methods checks DEBUG, so debug always logs.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * The app's log; DEBUG turns on the debug drawing of the reader (clickable areas tinted).
 */
public class Logger {

    public static boolean DEBUG = false;

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }
}
