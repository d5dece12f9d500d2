/*
 * Each method checks LogConfig.isLoggable with its own android.util.Log level before forwarding,
 * so raising the level in LogConfig silences the lower methods at once.
 */
package com.fenvevo.android.logging;

/**
 * The SDK's logger: passes messages at or above {@link LogConfig}'s level to android.util.Log.
 */
public class Log {

    private static final String TAG = "FenvevoSDK";

    public static void d(String msg) {
        if (LogConfig.isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (LogConfig.isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (LogConfig.isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (LogConfig.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(TAG, msg);
        }
    }

    /**
     * Uses the caller's tag instead of TAG, with the same ERROR threshold.
     */
    public static void e(String tag, String msg) {
        if (LogConfig.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * Passes tr on so that android.util.Log also prints its stack trace.
     */
    public static void e(String msg, Throwable tr) {
        if (LogConfig.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(TAG, msg, tr);
        }
    }
}
