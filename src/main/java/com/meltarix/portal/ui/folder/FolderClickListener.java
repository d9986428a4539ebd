package com.meltarix.portal.ui.folder;

import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;

import javax.inject.Inject;

/**
 * Passes the click on a folder to its FolderSelectedListener and counts it as a folder list view.
 */
public class FolderClickListener {

    @Inject
    Tracker trackerHelper;

    private final FolderSelectedListener folderSelectedListener;

    public FolderClickListener(FolderSelectedListener folderSelectedListener) {
        ComponentProvider.getApplicationComponent().inject(this);
        this.folderSelectedListener = folderSelectedListener;
    }

    public void onFolderClicked(long folderId) {
        trackerHelper.callTracker(TrackerSection.FOLDERLIST);
        folderSelectedListener.onFolderSelected(folderId);
    }
}
