// Stand-in for DragSortListView's SimpleFloatViewManager (drag-sort-listview is not served): gives the dragged row its
// background colour while it floats.
package com.mobeta.android.dslv;

import android.widget.ListView;

public class SimpleFloatViewManager {

    private int backgroundColor;

    public SimpleFloatViewManager(ListView listView) {
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }
}
