package com.meltarix.portal.ui.mail;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the folder row shown by a mail list and has the list show its new last sync time.
 */
public class LastSyncObserver extends ContentObserver {

    private final MailListFragment mailListFragment;
    private long folderId;

    public LastSyncObserver(MailListFragment mailListFragment, long folderId) {
        super(new Handler(Looper.getMainLooper()));
        this.mailListFragment = mailListFragment;
        this.folderId = folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (mailListFragment.isAdded()) {
            mailListFragment.updateLastSync();
        }
    }
}
