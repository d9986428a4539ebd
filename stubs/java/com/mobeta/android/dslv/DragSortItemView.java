// Stand-in for DragSortListView's DragSortItemView (drag-sort-listview is not served): the frame around each row.
package com.mobeta.android.dslv;

import android.content.Context;
import android.widget.FrameLayout;

public class DragSortItemView extends FrameLayout {

    public DragSortItemView(Context context) {
        super(context);
    }
}
