package com.meltarix.portal.k9ui.utils;

import android.content.Context;
import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.ui.database.MailProviderClient;

/**
 * After the first folder list of a newly set up account, takes its drafts, sent, trash and spam
 * folders from the folder types, then stops listening.
 */
public class FolderAutoConfig extends MessagingListener {

    private final Context context;

    public FolderAutoConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void listFoldersFinished(Account account) {
        Cursor folders = null;
        try {
            folders = MailProviderClient.getAllFolders(account.getId());
            while (folders != null && folders.moveToNext()) {
                String path = folders.getString(folders.getColumnIndex("path"));
                switch (folders.getInt(folders.getColumnIndex("type"))) {
                    case 1:
                        account.setDraftsFolderName(path);
                        break;
                    case 2:
                        account.setSentFolderName(path);
                        break;
                    case 3:
                        account.setTrashFolderName(path);
                        break;
                    case 5:
                        account.setSpamFolderName(path);
                        break;
                    default:
                        break;
                }
            }
            account.save(Preferences.getPreferences(context));
        } finally {
            Io.closeQuietly(folders);
        }
        AbstractMessagingController.getInstance(account).removeListener(this);
    }
}
