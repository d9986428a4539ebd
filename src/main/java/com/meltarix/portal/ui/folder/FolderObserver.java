/*
 * Watches folder content and calls its FolderDeletedListener when a change URI ends with
 * "?deleted"; all other changes are ignored. The main-looper handler makes onChange run on the
 * main thread.
 */
package com.meltarix.portal.ui.folder;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Observer for folders
 *
 */
public class FolderObserver extends ContentObserver {

    private final FolderDeletedListener folderDeletedListener;

    /**
     * Creates a content observer.
     *
     */
    public FolderObserver(final FolderDeletedListener folderDeletedListener) {
        super(new Handler(Looper.getMainLooper()));
        this.folderDeletedListener = folderDeletedListener;
    }


    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        if (uri.toString().endsWith("?deleted")) {
            folderDeletedListener.onFolderDeleted();
        }
    }

}
