package com.meltarix.portal.k9ui.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views and the folder of one row of the folder management list.
 */
public class FolderManagementItemViewHolder {
    public long folderId;
    public int folderType;
    public TextView name;
    public CheckBox syncing;
    public ImageView popupMenu;
    public ImageView folderIcon;
}
