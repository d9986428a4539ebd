// Stand-in for DragSortListView (drag-sort-listview is not served): a long press on a row lifts it, it follows the finger,
// and on release the adapter's DropListener gets the old and new position. Rows are wrapped in DragSortItemView.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private SimpleFloatViewManager floatViewManager;
    private ListAdapter innerAdapter;
    private View floatView;
    private Drawable floatViewBackground;
    private int dragFrom = INVALID_POSITION;
    private float downY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(position, view);
            }
        });
    }

    public void setFloatViewManager(SimpleFloatViewManager manager) {
        this.floatViewManager = manager;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        innerAdapter = adapter;
        super.setAdapter(adapter == null ? null : new WrapperAdapter(adapter));
    }

    private boolean startDrag(int position, View view) {
        int row = position - getHeaderViewsCount();
        if (!(innerAdapter instanceof DropListener) || row < 0 || row >= innerAdapter.getCount()) {
            return false;
        }
        dragFrom = row;
        // The row's own view is lifted and only its background is swapped. DragSortListView's
        // SimpleFloatViewManager instead floats a bitmap copy of the row.
        floatView = view;
        floatViewBackground = view.getBackground();
        if (floatViewManager != null) {
            view.setBackgroundColor(floatViewManager.getBackgroundColor());
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only the lifted row moves, following the finger. The other rows do not slide
                // apart to open a gap as they do in DragSortListView.
                floatView.setTranslationY(ev.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int target = pointToPosition(getWidth() / 2, (int) ev.getY());
                int from = dragFrom;
                endDrag();
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && target != INVALID_POSITION) {
                    int to = Math.max(0, Math.min(target - getHeaderViewsCount(), innerAdapter.getCount() - 1));
                    ((DropListener) innerAdapter).drop(from, to);
                }
                return true;
            default:
                return true;
        }
    }

    private void endDrag() {
        floatView.setTranslationY(0);
        floatView.setBackground(floatViewBackground);
        floatView = null;
        dragFrom = INVALID_POSITION;
    }

    /**
     * Puts each row of the inner adapter into a DragSortItemView.
     */
    private static class WrapperAdapter extends BaseAdapter {

        private final ListAdapter inner;

        WrapperAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DragSortItemView itemView = convertView instanceof DragSortItemView
                    ? (DragSortItemView) convertView : new DragSortItemView(parent.getContext());
            View oldChild = itemView.getChildCount() > 0 ? itemView.getChildAt(0) : null;
            View child = inner.getView(position, oldChild, itemView);
            if (child != oldChild) {
                itemView.removeAllViews();
                itemView.addView(child);
            }
            return itemView;
        }
    }
}
