/*
 * Static helpers that read a contact name and a message time from the current row of a database
 * cursor; the private constructor keeps the class from being instantiated.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.gateway.data.Database;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Helper methods for reading values from database cursors
 */
public class CursorHelper {
    private CursorHelper() {
    }

    /**
     * Returns an empty string instead of failing when the cursor is already past its last row or
     * has no name column.
     */
    public static String getUserNameFromCursor(Cursor cursor) {
        int nameColumnIndex = cursor.getColumnIndex(Database.COLUMN_NAME);
        if (cursor.isAfterLast() || nameColumnIndex < 0) {
            return "";
        }

        return cursor.getString(nameColumnIndex);
    }

    public static String getFormattedTimeString(Context context, Cursor cursor) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The stored time is read as epoch milliseconds, and a missing column throws
        // IllegalArgumentException; it is shown as a full date with a short time in the locale of
        // the current configuration.
        long timeOfThisMessage = cursor.getLong(cursor.getColumnIndexOrThrow(Database.COLUMN_PROPER_TIME));
        DateFormat timeFormatter = DateFormat.getDateTimeInstance(DateFormat.FULL,
            DateFormat.SHORT, locale);
        return timeFormatter.format(timeOfThisMessage);
    }

    @SuppressWarnings("unused")
    private static boolean isUserARegisteredUser(Cursor cursor) {
        // True when the JID column of the current row holds a non-empty string.
        return !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID)));
    }
}
