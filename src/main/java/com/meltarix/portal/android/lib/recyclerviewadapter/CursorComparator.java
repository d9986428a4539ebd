package com.meltarix.portal.android.lib.recyclerviewadapter;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matches the rows of two cursors sorted the same way: rows are ordered, and identified, by the
 * order-by columns; two matching rows are the same when every column of the new row holds the
 * same value in the old row. Build with {@link Builder}.
 */
public class CursorComparator {

    private final String[] orderBy;

    private CursorComparator(String[] orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Both cursors must hold the order-by columns, else they can't be compared.
     */
    public boolean validateComparable(Cursor oldCursor, Cursor newCursor) {
        for (String column : orderBy) {
            if (oldCursor.getColumnIndex(column) < 0 || newCursor.getColumnIndex(column) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the current rows by the order-by columns in turn: negative if the new row sorts
     * first, positive if the old row does, 0 for the same row.
     */
    public int compare(Cursor newCursor, Cursor oldCursor) {
        for (String column : orderBy) {
            int r = compareValues(newCursor, newCursor.getColumnIndex(column), oldCursor, oldCursor.getColumnIndex(column));
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    /**
     * True if the old row has every column of the new row with an equal value.
     */
    public boolean areTheSame(Cursor newCursor, Cursor oldCursor) {
        if (newCursor.getColumnCount() != oldCursor.getColumnCount()) {
            return false;
        }
        for (int i = 0; i < newCursor.getColumnCount(); i++) {
            int oldIndex = oldCursor.getColumnIndex(newCursor.getColumnName(i));
            if (oldIndex < 0 || compareValues(newCursor, i, oldCursor, oldIndex) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null sorts first; integers and floats compare numerically, anything else as text.
     */
    private static int compareValues(Cursor a, int ia, Cursor b, int ib) {
        boolean aNull = a.isNull(ia);
        boolean bNull = b.isNull(ib);
        if (aNull || bNull) {
            return aNull == bNull ? 0 : (aNull ? -1 : 1);
        }
        int ta = a.getType(ia);
        int tb = b.getType(ib);
        if (ta == Cursor.FIELD_TYPE_INTEGER && tb == Cursor.FIELD_TYPE_INTEGER) {
            return Long.compare(a.getLong(ia), b.getLong(ib));
        }
        if ((ta == Cursor.FIELD_TYPE_INTEGER || ta == Cursor.FIELD_TYPE_FLOAT)
                && (tb == Cursor.FIELD_TYPE_INTEGER || tb == Cursor.FIELD_TYPE_FLOAT)) {
            return Double.compare(a.getDouble(ia), b.getDouble(ib));
        }
        if (ta == Cursor.FIELD_TYPE_BLOB && tb == Cursor.FIELD_TYPE_BLOB) {
            return Arrays.equals(a.getBlob(ia), b.getBlob(ib)) ? 0 : 1;
        }
        return a.getString(ia).compareTo(b.getString(ib));
    }

    /**
     * Collects the order-by columns, in significance order.
     */
    public static class Builder {

        private final List<String> orderBy = new ArrayList<>();

        public Builder orderBy(String... columns) {
            orderBy.addAll(Arrays.asList(columns));
            return this;
        }

        public CursorComparator build() {
            if (orderBy.isEmpty()) {
                throw new IllegalStateException("no order-by column");
            }
            return new CursorComparator(orderBy.toArray(new String[orderBy.size()]));
        }
    }
}
