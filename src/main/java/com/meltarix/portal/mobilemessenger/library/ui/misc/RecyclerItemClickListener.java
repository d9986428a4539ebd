/*
 * Touch listener that hands each event it sees to a GestureDetector which answers true only on a
 * single tap up. When that happens over a child, it reports the child's adapter position. It never
 * intercepts, so scrolling and the children's own touch handling go on as usual.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports single taps on the items of a RecyclerView with their adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Only onSingleTapUp returns true, so the detector reports a tap's up event and nothing
        // for scrolls or flings.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        final View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // A report needs all three: a finger over a child, a listener, and the detector seeing a
        // tap.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            final int position = recyclerView.getChildAdapterPosition(child);
            // The position is NO_POSITION while the item's adapter position is pending, such as
            // during a layout after a data change; such taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
            }
        }
        // Returning false keeps events flowing to the children and the scrolling, so onTouchEvent
        // here is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
