// Stand-in for the GreedyGame ads SDK (not served): the SDK's logger, writing to android.util.Log.
package com.greedygame.commons.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    /** Debug message. */
    public static void c(String tag, String message) {
        Log.d(tag, message);
    }

    /** Warning message. */
    public static void d(String tag, String message) {
        Log.w(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
