/*
 * Adds scroll and touch reporting to a swipe-to-dismiss list view. A scroll listener set in the
 * constructor turns each list scroll into an estimated pixel offset and calls onScrollChanged only
 * when that offset changes. Touch handling marks the start of a drag on down and its end on up or
 * cancel. The firstScroll and dragging flags set by touches are passed along with each offset.
 */
package com.meltarix.portal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import de.timroes.android.enhancedlistview.EnhancedListView;

/**
 * The mail list: rows can be swiped away (EnhancedListView) and scrolling is reported to
 * ObservableScrollViewCallbacks, which the mail list uses to hide and show its title.
 */
public class ObservableEnhancedListView extends EnhancedListView {

    /**
     * Null disables all reporting, both scroll and touch.
     */
    private ObservableScrollViewCallbacks scrollViewCallbacks;
    /**
     * Set on each down and cleared after the first reported scroll, so only the first move of a
     * gesture is flagged.
     */
    private boolean firstScroll;
    /**
     * True from a down until the next up or cancel.
     */
    private boolean dragging;
    /**
     * Last offset reported, so identical offsets are not sent again.
     */
    private int previousScrollY;

    public ObservableEnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The internal listener is what triggers every scroll report.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                dispatchScroll();
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks scrollViewCallbacks) {
        this.scrollViewCallbacks = scrollViewCallbacks;
    }

    /**
     * Pixels scrolled from the top, counted exactly while the first row is visible and estimated
     * from the height of the first visible row further down.
     */
    private int getCurrentScrollY() {
        View first = getChildAt(0);
        if (first == null) {
            return 0;
        }
        // Example: first visible position 5, row height 100, top at -30 gives 5 * 100 + 30 = 530;
        // rows of other heights above make this an estimate.
        return getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    private void dispatchScroll() {
        // An empty list has no row to measure, so nothing is reported.
        if (scrollViewCallbacks == null || getChildCount() == 0) {
            return;
        }
        int scrollY = getCurrentScrollY();
        if (scrollY != previousScrollY) {
            scrollViewCallbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Cleared after the first report of the gesture.
            firstScroll = false;
            previousScrollY = scrollY;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept sees the down even when a row handles the touch, so flags are reset for every
        // gesture.
        if (scrollViewCallbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = true;
            dragging = true;
            scrollViewCallbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollViewCallbacks != null) {
            int action = ev.getActionMasked();
            // The callback always gets STOP, whatever the direction of the drag.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                scrollViewCallbacks.onUpOrCancelMotionEvent(ScrollState.STOP);
            }
        }
        // The list's own touch handling, including swipes, still runs.
        return super.onTouchEvent(ev);
    }
}
