/*
 * Renders one cursor row of a drive listing as a list entry. The row is mapped to a resource
 * object and its name is shown. The entry is greyed out and disabled when it cannot be picked, and
 * the icon is a thumbnail, a generic file image or a folder image. Whether an entry can be picked
 * depends on whether its key is writable, on its type, and on the select-files flag passed in by
 * the list that creates the holder.
 */
package com.meltarix.portal.ui.smartdrive;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.squareup.picasso.Picasso;
import com.meltarix.portal.android.lib.smartdrive.adapter.PowerMultiSelector;
import com.meltarix.portal.android.lib.smartdrive.adapter.SelectableViewHolder;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceType;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseResourceInfo;
import com.meltarix.portal.android.lib.smartdrive.utils.ContainerHelper;
import com.meltarix.portal.android.lib.smartdrive.utils.ThumbnailUtils;

import org.chalup.microorm.MicroOrm;

public class FileSelectInsertHolder extends SelectableViewHolder<Cursor> {
    private final MicroOrm microOrm = new MicroOrm();
    @Bind(R.id.file_entry_name)
    protected TextView name;
    @Bind(R.id.file_entry_icon)
    protected ImageView icon;

    /**
     * When false, only writable, browsable, non-file entries are enabled.
     */
    private final boolean allowSelectFiles;

    public FileSelectInsertHolder(final View itemView,
                                  final PowerMultiSelector multiSelector,
                                  final OnItemClickListener listener,
                                  boolean allowSelectFiles) {
        super(itemView, multiSelector, listener);
        this.allowSelectFiles = allowSelectFiles;
        // Binding after the superclass constructor fills name and icon, which update depends on.
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void update(final Cursor data) {
        ResponseResourceInfo resource = microOrm.fromCursor(data, ResponseResourceInfo.class);
        // The thumbnail column is read straight from the cursor, not from the mapped resource.
        String thumbnailUri = ThumbnailUtils.buildThumbnailUrl(data.getString(data.getColumnIndex("thumbnailURI")));

        name.setText(resource.name);

        // Both branches set the colour and the enabled state, because a recycled holder otherwise
        // keeps whatever the previous row left.
        if (!isEnabled(resource)) {
            name.setTextColor(Color.LTGRAY);
            itemView.setEnabled(false);
        } else {
            name.setTextColor(Color.BLACK);
            itemView.setEnabled(true);
        }

        Picasso picasso = Picasso.with(MailApplication.app);

        if (!resource.isContainer()) {
            if (!TextUtils.isEmpty(thumbnailUri)) {
                picasso
                        .load(thumbnailUri)
                        .placeholder(R.drawable.ic_file_dialog)
                        .error(R.drawable.ic_file_dialog)
                        .resizeDimen(R.dimen.file_thumb_size, R.dimen.file_thumb_size)
                        .centerCrop()
                        .into(icon);
            } else {
                // Cancelling keeps a still-pending thumbnail load for an earlier row of this
                // recycled holder from replacing the default image.
                picasso.cancelRequest(icon);
                icon.setImageResource(R.drawable.ic_file_dialog);
            }
        } else {
            picasso.load(R.drawable.ic_folder_dialog).into(icon);
        }
    }

    /**
     * Is a file selectable?
     *
     * @param resource the resource to check
     * @return true, if it is enabled
     */
    private boolean isEnabled(ResponseResourceInfo resource) {
        boolean isFile = ResourceType.FILE.getValue().equals(resource.resourceType);
        boolean isNotMountDir = Contract.SystemFolder.isResourceWritable(resource.resourceKey);
        boolean isRealFolder = ContainerHelper.isBrowsable(
                ResourceType.getEnum(resource.resourceType),
                resource.resourceKey);

        // Example: with allowSelectFiles false, a writable file gives true && (false || (false &&
        // ...)) = false, while a writable browsable folder gives true. With allowSelectFiles true,
        // any entry with a writable key is enabled.
        return isNotMountDir && (allowSelectFiles || (!isFile && isRealFolder));
    }
}
