/*
 * Holds one mail row's child views, looked up once in MailListAdapter.bindView and stored as the
 * row's tag so later binds skip the lookups.
 */
package com.meltarix.portal.ui.mail;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MailListViewHolder {
    public View content;
    public TextView txtSubject;
    public TextView txtPreview;
    public TextView txtFrom;
    public TextView txtDate;
    public CheckBox chkSelected;
    public ImageView imgAttachmentIcon;
    /**
     * Bound to the view with id imgSyncFailed, and shown when a row's sync_status is non-zero.
     */
    public ImageView draftSyncIcon;
    public ImageView imgAnsweredIcon;
    public ImageView imgForwardedIcon;
    public ImageView trustedSeal;
    public ImageView trustedBrand;
    public LinearLayout imagesContainer;
    public ImageView imgIsEncrypted;
    public ImageView imgNMAIcon;
    public ImageView imgStarredIcon;
}
