/*
 * Removes a folder on the REST server and drops its local row. When the account has no subfolder
 * support, or the folder already sits directly under trash, the folder is deleted on the server;
 * otherwise it is moved below the account's trash folder by updating its parent URI. The local row
 * is removed and the folder list reloaded only after one of these requests was sent. The result is
 * false when the folder row or the trash folder is missing. Exceptions from the server calls are
 * not caught, so they propagate before any local change is made.
 */
package com.meltarix.portal.commands.mail.rest;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.ui.database.MailProviderClient;

import retrofit.mime.TypedByteArray;

public class DeleteFolderRestCommand extends AsyncCommand<Boolean> {

    final Account account;
    final long accountId;
    final long folderId;
    private MailCommunicator communicator;

    public DeleteFolderRestCommand(long accountId, long folderId) {
        this.accountId = accountId;
        this.folderId = folderId;
        account = Preferences.getPreferences(MailApplication.app).getAccount(accountId);
    }

    @Override
    protected Boolean doCommand() throws Exception {
        if (account != null) {
            communicator = getCommunicator(account.getUuid());
        }

        // Read before any cursor is opened; together with the parent check below, it decides
        // between permanent deletion and moving the folder to trash.
        boolean subfoldersSupported = AccountHelper.subfoldersSupported(accountId);
        boolean moveOperationSucceeded = false;

        Cursor folderCursor = null;
        Cursor trashCursor = null;
        try {
            folderCursor = MailProviderClient.getFolder(folderId);
            if (folderCursor != null && folderCursor.moveToFirst()) {
                long parentFolderId = folderCursor
                        .getLong(folderCursor.getColumnIndex("parent_folder_id"));
                String folderUid = folderCursor.getString(folderCursor.getColumnIndex("uid"));

                // Example: a folder whose parent is the trash folder is deleted outright, so
                // deleting a folder from within trash is permanent.
                if (!subfoldersSupported || FolderHelper.isTrashFolder(parentFolderId)) {
                    communicator.deleteFolder(folderUid);
                    moveOperationSucceeded = true;
                } else {
                    // Move the folder below the trash folder
                    trashCursor = MailProviderClient.getFolder(accountId, FolderHelper.FOLDER_TYPE_TRASH);
                    if (trashCursor != null && trashCursor.moveToFirst()) {
                        String trashFolderUid =
                                trashCursor.getString(trashCursor.getColumnIndex("uid"));
                        String folderBody =
                                "{\"parentFolderURI\": \" \\/Folder\\/" + trashFolderUid + "\"}";
                        communicator.updateFolderAttributes(
                                folderUid,
                                new TypedByteArray("application/vnd.ui.trinity.folder.update+json",
                                        folderBody.getBytes()));
                        moveOperationSucceeded = true;
                    } else {
                        // Without a local trash folder no request is sent, the local row stays,
                        // and the command returns false.
                        moveOperationSucceeded = false;
                    }
                }

                if (moveOperationSucceeded) {
                    MailProviderClient.removeFolder(folderId);
                    ServiceCommandFactory.listFolders(accountId, true, false);
                }
            }
        } finally {
            Io.closeQuietly(folderCursor);
            // Both cursors are closed here; trashCursor is still null when the delete branch ran.
            Io.closeQuietly(trashCursor);
        }

        return moveOperationSucceeded;
    }
}
