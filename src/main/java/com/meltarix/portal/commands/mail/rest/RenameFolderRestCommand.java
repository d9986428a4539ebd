/*
 * Renames a folder on the REST server and then updates its path and name in the local provider.
 * doCommand reads the folder's path and server uid, sends a JSON update carrying the new name, and
 * rewrites the stored path by replacing its last segment. It returns false only when no account
 * was found at construction; a missing folder row still returns true without sending any request.
 * Exceptions from the server call propagate before the local row is changed.
 */
package com.meltarix.portal.commands.mail.rest;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

import timber.log.Timber;

public class RenameFolderRestCommand extends AsyncCommand<Boolean> {

    private String newFolderName;
    private MailCommunicator communicator;
    private long folderId;
    private Account account;

    public RenameFolderRestCommand(String newFolderName, long accountId, long folderId) {
        this.newFolderName = newFolderName;
        this.folderId = folderId;
        account = Preferences.getPreferences(MailApplication.app).getAccount(accountId);
    }

    @Override
    protected Boolean doCommand() throws Exception {
        if (account == null) {
            return false;
        }
        communicator = getCommunicator(account.getUuid());

        Cursor folderCursor = null;
        try {
            folderCursor = MailProviderClient.getFolder(folderId);
            if (folderCursor != null && folderCursor.moveToFirst()) {
                String path = folderCursor.getString(folderCursor.getColumnIndex("path"));
                String folderUid = folderCursor.getString(folderCursor.getColumnIndex("uid"));

                Timber.d("renaming " + path + " to " + newFolderName);
                // JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes
                // in the name, so a name containing a double quote still yields valid JSON.
                String folderBody = "{\"folderName\": " + JSONObject.quote(newFolderName) + "}";
                communicator.updateFolderAttributes(
                        folderUid,
                        new TypedByteArray("application/vnd.ui.trinity.folder.update+json", folderBody.getBytes()));
                updatePathInDatabase(path);
            }
        } finally {
            Io.closeQuietly(folderCursor);
        }

        return true;
    }

    private void updatePathInDatabase(String path) {
        String parentPath = "";
        int lastIndex = path.lastIndexOf("/");
        // Example: "Inbox/Work" renamed to "Projects" keeps "Inbox/" and becomes "Inbox/Projects";
        // a path with no slash, or one whose only slash is its first character, becomes just the
        // new name.
        if (lastIndex > 0) {
            parentPath = path.substring(0, lastIndex + 1);
        }
        String newPath = parentPath + newFolderName;

        MailProviderClient.updateFolderPathAndName(folderId, newPath, newFolderName);
    }

}
