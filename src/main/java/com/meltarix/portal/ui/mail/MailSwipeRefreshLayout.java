package com.meltarix.portal.ui.mail;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull to refresh around the mail list. The list is not its direct child, so it is told which view
 * decides whether the content can still scroll up.
 */
public class MailSwipeRefreshLayout extends SwipeRefreshLayout {

    private View scrollingView;

    public MailSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View scrollingView) {
        this.scrollingView = scrollingView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollingView != null && scrollingView.getVisibility() == View.VISIBLE) {
            return scrollingView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
