package com.meltarix.portal.ui.folder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of a folder list.
 */
public class FolderListItemViewHolder {
    public View layFolder;
    public ImageView icon;
    public TextView name;
    public TextView unreadCount;
}
