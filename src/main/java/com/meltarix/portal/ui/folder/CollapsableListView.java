/*
 * Extends ListView so that getPositionForView reports -1 for any position past the last adapter
 * row, instead of the position the base class computed.
 */
package com.meltarix.portal.ui.folder;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class CollapsableListView extends ListView {

    public CollapsableListView(final Context context) {
        super(context);
    }

    public CollapsableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsableListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CollapsableListView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                               final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getPositionForView(final View view) {
        int position = super.getPositionForView(view);
        // With an adapter of 4 rows, positions 0 to 3 pass through unchanged, while 4 or more
        // become -1, the list's invalid-position value.
        if (position > getAdapter().getCount() - 1) {
            position = -1;
        }
        return position;
    }
}
