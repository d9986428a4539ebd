/*
 * Creates a user-defined folder on the REST mail server and then asks for the account's folder
 * list to be reloaded. The account is looked up once, in the constructor, and doCommand uses its
 * UUID to obtain the communicator. It then reads the parent folder's uid from the local provider
 * to build the parent URI, sends the create request with that URI and the new name, and finally
 * queues a folder listing. Any exception from the request propagates, so the folder list is
 * refreshed only after a create call that returned.
 */
package com.meltarix.portal.commands.mail.rest;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.ui.database.MailProviderClient;

public class AddFolderRestCommand extends AsyncCommand<Boolean> {

    private String newFolderName;
    private MailCommunicator communicator;
    private long accountId;
    private long parentFolderId;
    private Account account;

    public AddFolderRestCommand(String newFolderName, long accountId, long parentFolderId) {
        this.newFolderName = newFolderName;
        this.accountId = accountId;
        this.parentFolderId = parentFolderId;
        // Looked up once, at construction; doCommand relies on this result and does not look the
        // account up again.
        account = Preferences.getPreferences(MailApplication.app).getAccount(accountId);
    }

    @Override
    protected Boolean doCommand() throws Exception {
        if (account != null) {
            communicator = getCommunicator(account.getUuid());
        }

        // PARENT_FOLDER_ID_NONE means a top-level folder under "Folder". Otherwise the URI nests under
        // the parent's uid: uid "abc" gives "Folder/abc/Folder". If the parent row is not found,
        // the folder is still created at top level.
        String parentFolderUri = "Folder";
        if (parentFolderId != FolderHelper.PARENT_FOLDER_ID_NONE) {
            // Get parent folder
            Cursor parentFolderCursor = null;
            try {
                parentFolderCursor = MailProviderClient.getFolder(parentFolderId);
                if (parentFolderCursor != null && parentFolderCursor.moveToFirst()) {
                    parentFolderUri = "Folder/" + parentFolderCursor.getString(parentFolderCursor.getColumnIndex
                            ("uid")) + "/Folder";
                }
            } finally {
                // Closes the cursor whether or not the query or the column read threw.
                Io.closeQuietly(parentFolderCursor);
            }
        }
        // Create folder
        communicator.createFolder(parentFolderUri, newFolderName, RESTStore.FOLDERTYPE_USER_DEFINED);

        // List folders
        ServiceCommandFactory.listFolders(accountId, true, true);
        // Reached only when the create request and the listing call both returned without
        // throwing.
        return true;
    }
}
