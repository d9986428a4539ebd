/*
 * Waits for a folder listing to finish, then reads the account's folders from the mail provider.
 * The path of each folder typed drafts, sent, trash or spam becomes that special folder of the
 * account. The account is then saved, and the listener removes itself from the account's messaging
 * controller, so it acts on one listing only.
 */
package com.meltarix.portal.k9ui.utils;

import android.content.Context;
import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.FolderHelper;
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
            // A null cursor skips the loop and the account is saved unchanged; with two folders of
            // the same type, the later row's path wins.
            while (folders != null && folders.moveToNext()) {
                String path = folders.getString(folders.getColumnIndex("path"));
                switch (folders.getInt(folders.getColumnIndex("type"))) {
                    case FolderHelper.FOLDER_TYPE_DRAFTS:
                        account.setDraftsFolderName(path);
                        break;
                    case FolderHelper.FOLDER_TYPE_SENT:
                        account.setSentFolderName(path);
                        break;
                    case FolderHelper.FOLDER_TYPE_TRASH:
                        account.setTrashFolderName(path);
                        break;
                    case FolderHelper.FOLDER_TYPE_SPAM:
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
        // Removal comes after the save, so a later folder listing no longer changes the folder
        // settings.
        AbstractMessagingController.getInstance(account).removeListener(this);
    }
}
