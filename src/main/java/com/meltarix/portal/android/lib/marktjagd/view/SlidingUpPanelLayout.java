package com.meltarix.portal.android.lib.marktjagd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Content with a panel over its bottom edge. The panel is the last child (gravity bottom); when
 * collapsed only its first child (the header) shows, a tap on the panel expands or collapses it,
 * and slidePanelOut/slidePanelIn move it off screen and back (full screen mode).
 */
public class SlidingUpPanelLayout extends FrameLayout implements View.OnClickListener {

    private static final long DURATION = 250;

    private boolean expanded;
    private boolean slidOut;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View panel = getPanel();
        if (panel != null) {
            panel.setOnClickListener(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = getPanel();
        if (panel != null) {
            panel.setTranslationY(targetOffset(panel));
        }
    }

    @Override
    public void onClick(View v) {
        if (expanded) {
            collapsePanel();
        } else {
            expandPanel();
        }
    }

    public boolean isPanelExpanded() {
        return expanded;
    }

    public void expandPanel() {
        expanded = true;
        animatePanel();
    }

    public void collapsePanel() {
        expanded = false;
        animatePanel();
    }

    public void slidePanelOut() {
        slidOut = true;
        animatePanel();
    }

    public void slidePanelIn() {
        slidOut = false;
        animatePanel();
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    /** how far the panel is moved down from its laid out (fully shown) place */
    private float targetOffset(View panel) {
        if (slidOut) {
            return panel.getHeight();
        }
        if (expanded || !(panel instanceof ViewGroup) || ((ViewGroup) panel).getChildCount() == 0) {
            return 0;
        }
        return panel.getHeight() - ((ViewGroup) panel).getChildAt(0).getHeight();
    }

    private void animatePanel() {
        View panel = getPanel();
        if (panel != null) {
            panel.animate().translationY(targetOffset(panel)).setDuration(DURATION);
        }
    }
}
