/*
 * Wraps a GestureDetector whose listener accepts only flings that are long enough, mostly
 * horizontal and fast enough. It then calls the SwipeListener once per fling, with the side chosen
 * by the sign of the horizontal movement. The owning view must pass every touch event to
 * onTouchEvent so the detector sees the whole gesture.
 */
package com.meltarix.portal.android.lib.marktjagd;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns horizontal flings fed through {@link #onTouchEvent} into left and right swipes.
 */
public class SwipeDetector {

    public interface SwipeListener {
        /** finger moved to the left: next page */
        void onSwipeLeft();

        /** finger moved to the right: previous page */
        void onSwipeRight();
    }

    private final GestureDetector gestureDetector;

    public SwipeDetector(Context context, final SwipeListener listener) {
        final ViewConfiguration config = ViewConfiguration.get(context);
        // Example: a touch slop of 8 px requires at least 32 px of horizontal travel.
        final int minDistance = config.getScaledTouchSlop() * 4;
        final int minVelocity = config.getScaledMinimumFlingVelocity();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true, so the view keeps
                // receiving the rest of the gesture that ends in the fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The start event can be missing if the detector did not see the down, so there is
                // no distance to measure.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Only clearly horizontal flings count.
                if (Math.abs(dx) < minDistance || Math.abs(dx) < Math.abs(dy) || Math.abs(velocityX) < minVelocity) {
                    return false;
                }
                // Negative dx means the finger moved left, which maps to the next page.
                if (dx < 0) {
                    listener.onSwipeLeft();
                } else {
                    listener.onSwipeRight();
                }
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
