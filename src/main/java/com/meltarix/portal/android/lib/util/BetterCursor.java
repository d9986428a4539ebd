package com.meltarix.portal.android.lib.util;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * The point of this class is to help with the common usage pattern of getting a value
 * back from a cursor.
 * We then don't need to extract the column index, but do it internally.
 */
@SuppressWarnings("unused")
public class BetterCursor extends CursorWrapper {

    public BetterCursor(Cursor cursor) throws IllegalArgumentException {
        super(cursor);
        // Java requires super(cursor) first, so the null check runs after it.
        if (cursor == null) {
            throw new IllegalArgumentException("null cursor not allowed");
        }
    }

    public double getDouble(String columnName) {
        // getColumnIndex returns -1 for an unknown column name, and that -1 is passed straight to
        // the wrapped getter.
        return super.getDouble(getWrappedCursor().getColumnIndex(columnName));
    }

    public float getFloat(String columnName) {
        return super.getFloat(getWrappedCursor().getColumnIndex(columnName));
    }

    public int getInt(String columnName) {
        return super.getInt(getWrappedCursor().getColumnIndex(columnName));
    }

    public long getLong(String columnName) {
        return super.getLong(getWrappedCursor().getColumnIndex(columnName));
    }

    public short getShort(String columnName) {
        return super.getShort(getWrappedCursor().getColumnIndex(columnName));
    }

    public String getString(String columnName) {
        return super.getString(getWrappedCursor().getColumnIndex(columnName));
    }

    public boolean getBoolean(String columnName) {
        // Only a stored 1 reads as true; 0, 2 or -1 read as false.
        return super.getInt(getWrappedCursor().getColumnIndex(columnName)) == 1;
    }
}
