/*
 * Robolectric tests for CursorRecyclerViewAdapter.compareCursors, through a minimal Adapter
 * subclass that keeps its comparator, which orders by name. rows builds cursors of name and
 * version pairs. A comparison yields lists of inclusive position ranges for deleted, updated and
 * inserted rows, with neighbouring rows merged into one range. A cursor lacking the order column
 * gives null instead of a result.
 */
package com.meltarix.portal.android.lib.recyclerviewadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerViewAdapterTest {

    private final Adapter adapter = new Adapter(new CursorComparator.Builder().orderBy("name").build());

    @Test
    public void detectsDeletedUpdatedAndAppendedRows() {
        Cursor old = rows("a", 1, "b", 1, "c", 1);
        Cursor now = rows("a", 1, "c", 2, "d", 1);

        // Old a,b,c against new a,c,d: b at old position 1 is deleted, c at old position 2 changes
        // version from 1 to 2 and is updated, and d is inserted at 3, after the last old row.
        ComparisonResult result = adapter.compareCursors(old, now, adapter.comparator);

        assertEquals(Collections.singletonList(IntegerRange.create(1, 1)), result.getDeleted());
        assertEquals(Collections.singletonList(IntegerRange.create(2, 2)), result.getUpdated());
        assertEquals(Collections.singletonList(IntegerRange.create(3, 3)), result.getInserted());
    }

    @Test
    public void mergesNeighbouringRowsIntoOneRange() {
        ComparisonResult deleted = adapter.compareCursors(rows("a", 1, "b", 1, "c", 1, "d", 1), rows("a", 1, "d", 1), adapter.comparator);
        ComparisonResult inserted = adapter.compareCursors(rows("a", 1, "d", 1), rows("a", 1, "b", 1, "c", 1, "d", 1), adapter.comparator);

        // IntegerRange.create takes inclusive start and end, so removing b and c from positions 1
        // and 2 gives one range (1, 2) with a count of 2 - 1 + 1 = 2.
        assertEquals(Collections.singletonList(IntegerRange.create(1, 2)), deleted.getDeleted());
        assertEquals(Collections.singletonList(IntegerRange.create(1, 2)), inserted.getInserted());
        assertEquals(2, inserted.getInserted().get(0).getCount());
        // a and d keep their versions, so only insertions are reported.
        assertEquals(Collections.emptyList(), inserted.getUpdated());
    }

    @Test
    public void cursorsWithoutTheOrderColumnAreNotCompared() {
        MatrixCursor other = new MatrixCursor(new String[]{"_id", "title"});
        other.addRow(Arrays.asList(1, "a"));

        // The second cursor has no name column, so the comparator cannot order it and no
        // comparison is made.
        assertNull(adapter.compareCursors(rows("a", 1), other, adapter.comparator));
    }

    private static Cursor rows(Object... nameAndVersion) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "version"});
        for (int i = 0; i < nameAndVersion.length; i += 2) {
            String name = (String) nameAndVersion[i];
            // The _id is the character code of the name's first letter, so "a" gets 97 and a name
            // keeps the same id in every cursor.
            cursor.addRow(Arrays.asList((int) name.charAt(0), name, nameAndVersion[i + 1]));
        }
        return cursor;
    }

    private static class Adapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
        final CursorComparator comparator;

        Adapter(CursorComparator comparator) {
            super(null, comparator, true);
            this.comparator = comparator;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        }
    }
}
