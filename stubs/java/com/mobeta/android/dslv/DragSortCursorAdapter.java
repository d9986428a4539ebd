// Stand-in for DragSortListView's DragSortCursorAdapter (drag-sort-listview is not served): a CursorAdapter whose rows
// can be reordered by drops without touching the cursor; getItem follows the new order.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class DragSortCursorAdapter extends CursorAdapter implements DragSortListView.DropListener {

    /**
     * List position to cursor position; empty while the order is the cursor's.
     */
    private final List<Integer> order = new ArrayList<>();

    public DragSortCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        order.clear();
        return super.swapCursor(newCursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        order.clear();
        super.changeCursor(cursor);
    }

    @Override
    public void drop(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= getCount() || to >= getCount()) {
            return;
        }
        if (order.isEmpty()) {
            for (int i = 0; i < getCount(); i++) {
                order.add(i);
            }
        }
        order.add(to, order.remove(from));
        notifyDataSetChanged();
    }

    public int getCursorPosition(int position) {
        return order.isEmpty() || position >= order.size() ? position : order.get(position);
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(getCursorPosition(position), convertView, parent);
    }
}
