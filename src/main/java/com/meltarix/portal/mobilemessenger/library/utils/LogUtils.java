/*
 * Static wrappers that pass each call straight to the android.util.Log method of the same level
 * and arguments, so library code logs through one class.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.util.Log;

/**
 * Logging of the messenger library through android.util.Log.
 */
public final class LogUtils {

    /**
     * Not meant to be instantiated; every method is static.
     */
    private LogUtils() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
