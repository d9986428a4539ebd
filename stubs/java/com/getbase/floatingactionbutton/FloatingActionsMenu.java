// Stand-in for FloatingActionsMenu of com.getbase:floatingactionbutton (served, but its attrs clash with com.github.clans:fab
// in the one resource table): a vertical stack of action buttons that is always shown expanded.
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FloatingActionsMenu extends LinearLayout {

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void collapseImmediately() {
        // nothing to collapse: the buttons stay in place
    }
}
