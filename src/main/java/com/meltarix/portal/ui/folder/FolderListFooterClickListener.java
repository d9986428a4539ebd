/*
 * Toggles the folder list between showing all rows and the 4-row cap when its footer is clicked,
 * and sets the footer text to describe what the next click will do.
 */
package com.meltarix.portal.ui.folder;

import android.view.View;
import android.widget.TextView;

import com.melletix.k9.R;

public class FolderListFooterClickListener implements View.OnClickListener {

    final TextView footerViewText;
    final FolderListAdapter adapter;

    public FolderListFooterClickListener(final FolderListAdapter adapter, final TextView footerViewText) {
        this.adapter = adapter;
        this.footerViewText = footerViewText;
    }

    @Override
    public void onClick(final View view) {
        if (adapter.getMaxNumberOfRows() == FolderListAdapter.NUMBER_OF_VISIBLE_ROWS_UNLIMITED) {
            adapter.setMaxNumberOfRows(FolderListAdapter.NUMBER_OF_VISIBLE_ROWS_LIMIT);
            footerViewText.setText( R.string.txtMoreFolders );
        } else {
            adapter.setMaxNumberOfRows(FolderListAdapter.NUMBER_OF_VISIBLE_ROWS_UNLIMITED);
            footerViewText.setText(R.string.txtHideFolders );
        }
        // Needed because setMaxNumberOfRows only stores and persists the cap; without this call
        // the list would not read the new getCount.
        adapter.notifyDataSetChanged();
    }
}
