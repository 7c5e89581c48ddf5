/*
 * Wraps Android's Log so that every message is written under one shared tag and prefixed with the
 * caller's LogTag formatted name. Each method first asks Log.isLoggable for its level, so
 * concatenation and formatting run only when that level is enabled. By Android's default, only
 * INFO and above pass unless the tag's level is raised through a system property.
 */
package com.lorrafen.ads;

import android.util.Log;

import java.util.Locale;

public final class AdLog {

    /**
     * This single tag is used for all output, so the LogTag prefix is the only way to tell message
     * sources apart.
     */
    private static final String TAG = "EBAds";

    /**
     * Lets callers skip building costly log arguments when the level is disabled for the shared
     * tag.
     */
    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    public static void v(LogTag tag, String message) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, tag.getFormattedName() + message);
        }
    }

    public static void v(LogTag tag, String message, Throwable tr) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, tag.getFormattedName() + message, tr);
        }
    }

    /**
     * Format variants use Locale.ENGLISH, so numbers and separators look the same whatever the
     * device locale is. The format string is not evaluated when verbose logging is off.
     */
    public static void v(LogTag tag, String format, Object... args) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, tag.getFormattedName() + String.format(Locale.ENGLISH, format, args));
        }
    }

    public static void d(LogTag tag, String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, tag.getFormattedName() + message);
        }
    }

    public static void d(LogTag tag, String message, Throwable tr) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, tag.getFormattedName() + message, tr);
        }
    }

    public static void d(LogTag tag, String format, Object... args) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, tag.getFormattedName() + String.format(Locale.ENGLISH, format, args));
        }
    }

    public static void i(LogTag tag, String message) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, tag.getFormattedName() + message);
        }
    }

    public static void i(LogTag tag, String message, Throwable tr) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, tag.getFormattedName() + message, tr);
        }
    }

    public static void i(LogTag tag, String format, Object... args) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, tag.getFormattedName() + String.format(Locale.ENGLISH, format, args));
        }
    }

    /**
     * Warnings have no format variant, so callers must build the message text themselves.
     */
    public static void w(LogTag tag, String message) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, tag.getFormattedName() + message);
        }
    }

    public static void w(LogTag tag, String message, Throwable tr) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, tag.getFormattedName() + message, tr);
        }
    }

    public static void e(LogTag tag, String message) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, tag.getFormattedName() + message);
        }
    }

    /**
     * The throwable goes to Log, which adds its stack trace after the prefixed message.
     */
    public static void e(LogTag tag, String message, Throwable tr) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, tag.getFormattedName() + message, tr);
        }
    }

    public static void e(LogTag tag, String format, Object... args) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, tag.getFormattedName() + String.format(Locale.ENGLISH, format, args));
        }
    }
}
