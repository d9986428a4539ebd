package com.meltarix.portal.android.lib.recyclerviewadapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Provides a binding from an app-specific cursor to a {@link RecyclerView}.
 * <p>
 * <p>This adapter allows binding cursors returned by a
 * {@link android.content.CursorLoader}, making it possible to fill your
 * {@link RecyclerView} asynchronously. You can instantly use this
 * adapter with a {@link android.content.CursorLoader}, without
 * performing database queries in your UI thread, or you can use it with
 * regular {@link Cursor}s ({@link #swapCursor} and {@link #changeCursor}
 * provide similar functionality for cursors). See
 * {@link android.app.LoaderManager} for more information on asynchronous loading
 * with {@link android.content.CursorLoader} instances.
 * </p>
 * <p>
 * <p>In order to test whether the contents of the Cursor has changed and optimize update animations,
 * the adapter can use a {@link CursorComparator}. Without it, a whole layout pass
 * will be done for the RecyclerView.</p>
 */
public abstract class CursorRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    /**
     * Fixed at construction: with a loader, no DataSetObserver is ever registered.
     */
    private final boolean mUseWithLoader;
    private final CursorComparator mCursorComparator;
    private DataSetObserver mDataSetObserver;
    private Cursor mCursor;
    private boolean mDataValid;
    /**
     * -1 whenever no cursor is set.
     */
    private int mRowIdColumn;

    /**
     * Constructor
     *
     * @param c             The cursor from which to get the data.
     * @param useWithLoader If set to true, no DataSetObserver is registered on the cursor
     *                      (use this if using a CursorLoader to asynchronously refresh the data)
     */
    public CursorRecyclerViewAdapter(Cursor c, boolean useWithLoader) {
        this(c, null, useWithLoader);
    }

    /**
     * Constructor
     *
     * @param c                The cursor from which to get the data.
     * @param cursorComparator a CursorComparator which will allow smart change detection
     * @param useWithLoader    If set to true, no DataSetObserver is registered on the cursor
     *                         (use this if using a CursorLoader to asynchronously refresh the data)
     */
    public CursorRecyclerViewAdapter(Cursor c, CursorComparator cursorComparator, boolean useWithLoader) {
        mCursor = c;
        mCursorComparator = cursorComparator;
        mDataValid = c != null;
        // Uses getColumnIndex, which gives -1 for a missing _id column; swapCursor uses
        // getColumnIndexOrThrow instead.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        mUseWithLoader = useWithLoader;
        // The observer is created only here, so an adapter built with a null cursor never observes
        // later cursors either.
        if (!mUseWithLoader) {
            if (null != mCursor) {
                mDataSetObserver = new NotifyingDataSetObserver();
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no valid data or the position can't be reached.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    /**
     * Stable ids stay enabled whatever the argument, since item ids come from the _id column.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    public abstract void onBindViewHolder(T holder, Cursor cursor);

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        // Binding relies on getItemCount(), which is 0 while the data is invalid, so these
        // exceptions mark misuse.
        if (mDataValid) {
            if (mCursor.moveToPosition(position)) {
                onBindViewHolder(holder, mCursor);
            } else {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        } else {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     *
     * @param cursor The new cursor to be used
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (null != old) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {

        // The same instance, including null over null, returns null and sends no notification.
        if (newCursor == mCursor) {
            return null;
        }

        Cursor oldCursor = mCursor;

        // Unregister before replacing, so changes on the old cursor stop refreshing this adapter.
        if (!mUseWithLoader && oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }

        mCursor = newCursor;

        if (mCursor != null) {
            if (!mUseWithLoader && mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            // Set before comparing and notifying, so rebinds read the new cursor's _id column.
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            compareCursorsAndNotify(oldCursor, newCursor);
        } else {
            // A null cursor always causes a full refresh; there is nothing to compare against.
            mRowIdColumn = -1;
            mDataValid = false;
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    protected void compareCursorsAndNotify(Cursor oldCursor, Cursor newCursor) {

        // Perform comparison
        ComparisonResult ccs = compareCursors(oldCursor, newCursor, mCursorComparator);

        // A null result, when there is no comparator, no old cursor or validateComparable fails,
        // falls back to a full refresh.
        if (ccs != null) {

            // Notify changes
            // Note: order of notification matters: updated, inserted, deleted
            for (IntegerRange ir : ccs.getUpdated()) {
                notifyItemRangeChanged(ir.getLower(), ir.getCount());
            }

            for (IntegerRange ir : ccs.getInserted()) {
                notifyItemRangeInserted(ir.getLower(), ir.getCount());
            }

            for (IntegerRange ir : ccs.getDeleted()) {
                notifyItemRangeRemoved(ir.getLower(), ir.getCount());
            }

        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Compares the cursors using a CursorComparator, returns a ComparisonResult that can be fed for example to RecyclerView.notify...
     *
     * @param oldCursor        the previously used cursor
     * @param newCursor        the cursor replacing it
     * @param cursorComparator the comparator used to match rows
     * @return null if the cursors can't be compared, a ComparisonResult otherwise
     */
    protected ComparisonResult compareCursors(Cursor oldCursor, Cursor newCursor, CursorComparator cursorComparator) {

        ComparisonResult result = null;
        // newCursor is non-null here because swapCursor passes only non-null cursors.
        if (cursorComparator != null && oldCursor != null) {
            if (cursorComparator.validateComparable(oldCursor, newCursor)) {
                result = new ComparisonResult();
                // This resets both cursors' positions; callers must not rely on the previous
                // positions.
                oldCursor.moveToFirst();
                newCursor.moveToFirst();

                // We iterate through both cursors in a single pass to detect updates, insertions and deletions.
                // This expects both cursors to be sorted the way the comparator orders them.
                // Positions are shifted by the number of rows inserted and deleted so far.
                int inserted = 0;
                int deleted = 0;
                // The count of a run of deletions is added to "deleted" only when the run ends, so
                // positions inside a run share one offset.
                boolean lastOpWasDelete = false;

                while (!newCursor.isAfterLast() && !oldCursor.isAfterLast()) {

                    int r = cursorComparator.compare(newCursor, oldCursor);
                    // Example: old A,B,C and new A,C. At B the new row C sorts after it, so old
                    // position 1 becomes the range [1,1]. At C the run ends and deleted becomes 1.
                    if (r > 0) { // the new row sorts after the old row
                        // We've passed over the place where the old row is supposed to be, the matching row has been deleted
                        if (lastOpWasDelete) {
                            // just update the last entry
                            result.addDeleted(oldCursor.getPosition() + inserted - deleted);
                        } else {
                            int deleteRow = oldCursor.getPosition() + inserted - deleted;
                            result.addDeleted(IntegerRange.create(deleteRow, deleteRow));
                            lastOpWasDelete = true;
                        }
                        oldCursor.moveToNext(); // Delete ==> move only old cursor
                    } else {
                        if (lastOpWasDelete) {
                            IntegerRange last = result.getDeleted().get(result.getDeleted().size() - 1);
                            deleted += last.getCount();
                            lastOpWasDelete = false;
                        }
                        if (r < 0) { // the new row sorts before the old row: it was inserted
                            // Inserted positions are counted in the new list: old position plus
                            // the rows inserted so far.
                            result.addInserted(oldCursor.getPosition() + inserted);
                            inserted++;
                            newCursor.moveToNext();
                        } else { // same row in both cursors
                            if (!cursorComparator.areTheSame(newCursor, oldCursor)) {
                                result.addUpdated(oldCursor.getPosition());
                            }
                            newCursor.moveToNext();
                            oldCursor.moveToNext();
                        }
                    }
                }
                // Leftover new rows are appended after all old rows. Example: 3 old rows, 1
                // earlier insert and 2 rows left give the range [4,5].
                if (!newCursor.isAfterLast()) {
                    int oldCursorCount = oldCursor.getCount();
                    int itemsRemainInNew = newCursor.getCount() - newCursor.getPosition();
                    result.addInserted(IntegerRange.create(oldCursorCount + inserted, oldCursorCount + inserted + itemsRemainInNew - 1));
                } else if (!oldCursor.isAfterLast()) {
                    result.addDeleted(IntegerRange
                            .create(oldCursor.getPosition() + inserted - deleted, oldCursor.getCount() - 1 + inserted - deleted));
                }
            }
        }

        return result;
    }


    /**
     * Used to check if the adapter is empty.
     *
     * @return true if so.
     */
    public boolean isEmpty() {
        // Looks only at the cursor, not at mDataValid, so an invalidated but non-empty cursor
        // counts as non-empty.
        Cursor cursor = getCursor();
        return cursor == null || cursor.getCount() == 0;
    }

    /**
     * Used to get an item at a specific position in the cursor.
     *
     * @param position The position requested
     * @return The cursor at the position requested.
     */
    public Cursor getItem(int position) {

        Cursor result = null;

        Cursor cursor = getCursor();

        if (cursor != null) {
            // The result of the move is not checked; the shared cursor is returned at whatever
            // position it reaches.
            cursor.moveToPosition(position);
            result = cursor;
        }

        return result;
    }

    /**
     * Used only when not working with a loader: onChanged refreshes with valid data, and
     * onInvalidated empties the list through getItemCount().
     */
    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

}
