/*
 * Holds the views of one attachment row: title, description, preview and progress, plus option
 * layouts for opening, saving locally, saving and installing, and saving to SmartDrive, with their
 * separators.
 */
package com.meltarix.portal.ui.attachment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AttachmentViewHolder {
    public TextView titleView;
    public TextView descriptionView;
    public ImageView previewView;
    public View progressView;

    public LinearLayout layOptions;
    public LinearLayout layOpen;
    public LinearLayout laySaveLocally;
    public LinearLayout laySaveLocallyAndInstall;
    public LinearLayout laySaveInSmartDrive;
    public View separatorSaveAndInstallLocally;
    public View separatorSaveInSmartDrive;
    public TextView btnSaveInSmartDrive;
    public RelativeLayout layAttachmentInfos;

}
