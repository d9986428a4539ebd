/*
 * Lists folders for the widget setup and reports the tapped folder's id through a callback. It
 * reuses the parent adapter's row binding and only changes what a click on the row does.
 */
package com.meltarix.portal.ui.appwidget.config.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.meltarix.portal.android.lib.util.BetterCursor;
import com.meltarix.portal.ui.dialog.FolderListAdapterMoveTo;
import com.meltarix.portal.ui.folder.FolderListItemViewHolder;

public class AppWidgetFolderListAdapter extends FolderListAdapterMoveTo {

    private OnFolderButtonClickListener callback;

    public AppWidgetFolderListAdapter(Activity context, OnFolderButtonClickListener clickListener) {
        super(context);
        callback = clickListener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent binds the row first. The view's tag is then read as a
        // FolderListItemViewHolder, so the parent's binding must leave that holder there.
        super.bindView(view, context, cursor);
        BetterCursor betterCursor = new BetterCursor(cursor);
        FolderListItemViewHolder viewHolder = (FolderListItemViewHolder) view.getTag();

        final long folderId = betterCursor.getLong("_id");
        // Set on every bind, replacing any earlier handler, so a recycled row reports its current
        // folder's "_id". The callback is called without a null check.
        viewHolder.layFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppWidgetFolderListAdapter.this.callback.onFolderButtonClicked(folderId);
            }
        });
    }

    public interface OnFolderButtonClickListener {
        void onFolderButtonClicked(long folderId);
    }
}
