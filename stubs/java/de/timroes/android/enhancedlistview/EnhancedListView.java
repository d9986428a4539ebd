// Stand-in for the modified EnhancedListView fork the app was built with (not served): a ListView whose rows can be swiped
// away; each dismissed row may return an Undoable, offered in a snackbar until it hides or undo is discarded.
package de.timroes.android.enhancedlistview;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class EnhancedListView extends ListView {

    public enum SwipeDirection {
        BOTH, START, END
    }

    public enum UndoStyle {
        SINGLE_POPUP, MULTILEVEL_POPUP, COLLAPSED_POPUP
    }

    public interface OnDismissCallback {
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public interface OnAllItemsDiscardedCallback {
        void onItemsDiscarded(int discardedItems);
    }

    public abstract static class Undoable {

        public abstract void undo();

        public String getTitle() {
            return null;
        }

        public void discard() {
        }
    }

    private final int touchSlop;
    private final List<Undoable> undoables = new ArrayList<>();
    private SwipeDirection swipeDirection = SwipeDirection.BOTH;
    private int swipingLayout;
    private SwipeToDeleteListener swipeToDeleteListener;
    private OnDismissCallback dismissCallback;
    private OnAllItemsDiscardedCallback allItemsDiscardedCallback;
    private boolean swipeEnabled;
    private int undoHideDelay = 5000;
    private int snackbarTextColor;
    private int snackbarActionTextColor;
    private Snackbar snackbar;

    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View swipingView;
    private boolean swiping;

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeDirection(SwipeDirection swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setUndoStyle(UndoStyle undoStyle) {
        // all pending undos are offered in one snackbar
    }

    /**
     * The id of the view inside a row that moves with the finger.
     */
    public void setSwipingLayout(int swipingLayoutId) {
        this.swipingLayout = swipingLayoutId;
    }

    public void setSwipeToDeleteListener(SwipeToDeleteListener listener) {
        this.swipeToDeleteListener = listener;
    }

    public void setDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void setOnAllItemsDiscadedCallback(OnAllItemsDiscardedCallback callback) {
        this.allItemsDiscardedCallback = callback;
    }

    public void enableSwipeToDismiss() {
        if (dismissCallback == null) {
            throw new IllegalStateException("You must pass an OnDismissCallback to the list before enabling Swipe to Dismiss.");
        }
        swipeEnabled = true;
    }

    public void disableSwipeToDismiss() {
        swipeEnabled = false;
    }

    public void setUndoHideDelay(int undoHideDelay) {
        this.undoHideDelay = undoHideDelay;
    }

    public void setRequireTouchBeforeDismiss(boolean requireTouchBeforeDismiss) {
        // the snackbar hides after the delay whether or not the list was touched
    }

    public void setSnackbarTextColor(int color) {
        this.snackbarTextColor = color;
    }

    public void setSnackbarActionTextColor(int color) {
        this.snackbarActionTextColor = color;
    }

    /**
     * Dismisses the row at position (an adapter position: header rows not counted) as if it had been swiped away.
     */
    public void delete(int position) {
        // With no callback this stub returns quietly, and it takes any position;
        // EnhancedListView's delete throws IllegalStateException without a callback and
        // IndexOutOfBoundsException for a position outside the adapter, and slides the row out
        // before onDismiss runs.
        if (dismissCallback == null) {
            return;
        }
        Undoable undoable = dismissCallback.onDismiss(this, position);
        if (undoable != null) {
            undoables.add(undoable);
            showUndo();
        }
    }

    /**
     * Makes all pending deletions final; with hideSnackbar the undo offer disappears as well.
     */
    public void discardUndo(boolean hideSnackbar) {
        int count = undoables.size();
        for (Undoable undoable : undoables) {
            undoable.discard();
        }
        undoables.clear();
        if (hideSnackbar && snackbar != null) {
            Snackbar shown = snackbar;
            snackbar = null;
            shown.dismiss();
        }
        if (count > 0 && allItemsDiscardedCallback != null) {
            allItemsDiscardedCallback.onItemsDiscarded(count);
        }
    }

    private void undoAll() {
        for (int i = undoables.size() - 1; i >= 0; i--) {
            undoables.get(i).undo();
        }
        undoables.clear();
    }

    private void showUndo() {
        String title = undoables.get(undoables.size() - 1).getTitle();
        if (snackbar == null) {
            snackbar = Snackbar.make(this, title == null ? "" : title, undoHideDelay);
            snackbar.setActionTextColor(snackbarActionTextColor);
            View text = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            if (text instanceof android.widget.TextView) {
                ((android.widget.TextView) text).setTextColor(snackbarTextColor);
            }
            snackbar.setAction("Undo", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar = null;
                    undoAll();
                }
            });
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar shown, int event) {
                    if (shown == snackbar && event != DISMISS_EVENT_ACTION) {
                        snackbar = null;
                        discardUndo(false);
                    }
                }
            });
            snackbar.show();
        } else if (title != null) {
            snackbar.setText(title);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTracking(ev);
        }
        if (swipeEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || downPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && isHorizontalSwipe(ev)) {
                    swiping = true;
                    requestDisallowInterceptTouchEvent(true);
                    if (swipeToDeleteListener != null) {
                        swipeToDeleteListener.onSwipeToDeleteStarted();
                    }
                }
                if (swiping) {
                    swipingView.setTranslationX(ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    boolean dismiss = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(ev.getX() - downX) > getWidth() / 3f;
                    // After a swipe the row snaps back and onDismiss runs at once;
                    // EnhancedListView animates a dismissed row out and collapses it first.
                    swipingView.setTranslationX(0);
                    int position = downPosition - getHeaderViewsCount();
                    stopTracking();
                    if (dismiss) {
                        delete(position);
                    }
                    if (swipeToDeleteListener != null) {
                        swipeToDeleteListener.onSwipeToDeleteFinished();
                    }
                    return true;
                }
                stopTracking();
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTracking(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        downPosition = pointToPosition((int) downX, (int) downY);
        swipingView = null;
        if (downPosition != INVALID_POSITION && downPosition >= getHeaderViewsCount()
                && downPosition < getCount() - getFooterViewsCount()) {
            View row = getChildAt(downPosition - getFirstVisiblePosition());
            if (row != null) {
                View inner = swipingLayout != 0 ? row.findViewById(swipingLayout) : null;
                swipingView = inner != null ? inner : row;
            }
        }
        if (swipingView == null) {
            downPosition = INVALID_POSITION;
        }
    }

    private void stopTracking() {
        swiping = false;
        downPosition = INVALID_POSITION;
        swipingView = null;
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        if (downPosition == INVALID_POSITION) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        boolean towardsStart = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? dx > 0 : dx < 0;
        return swipeDirection == SwipeDirection.BOTH
                || (swipeDirection == SwipeDirection.START) == towardsStart;
    }
}
