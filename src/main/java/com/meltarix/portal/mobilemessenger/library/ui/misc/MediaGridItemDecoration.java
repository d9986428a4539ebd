package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing between the cells of a grid with a fixed column count: the same gap between columns
 * and rows, none at the outer edges.
 */
public class MediaGridItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int columnCount;

    public MediaGridItemDecoration(int spacing, int columnCount) {
        this.spacing = spacing;
        this.columnCount = columnCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final int column = position % columnCount;
        // Each column gives away the same share of the gaps, so all cells keep the same width.
        outRect.left = column * spacing / columnCount;
        outRect.right = spacing - (column + 1) * spacing / columnCount;
        if (position >= columnCount) {
            outRect.top = spacing;
        }
    }
}
