package com.meltarix.portal.android.lib.util;

import android.database.Cursor;

import java.io.Closeable;

import timber.log.Timber;

/**
 * Closing helpers for finally blocks: null is accepted and close errors are only logged.
 */
public final class Io {

    private Io() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Timber.w(e, "close failed");
            }
        }
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
