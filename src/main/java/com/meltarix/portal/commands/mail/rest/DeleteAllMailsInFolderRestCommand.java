/*
 * Empties a folder on the REST server and then mirrors that change locally, as a synchronous
 * command. doCommand reads the folder's server uid from the local provider and sends a delete-all
 * request for it. Only on a 204 reply does it remove the folder's stored mails, refresh the
 * folder, compact the account's database and reload the folder list. A missing folder row, any
 * other status or a RequestException yields false and leaves local data untouched.
 */
package com.meltarix.portal.commands.mail.rest;

import android.database.Cursor;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.SyncCommand;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.RequestException;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.ui.database.MailProviderClient;

import retrofit.client.Response;

import timber.log.Timber;

public class DeleteAllMailsInFolderRestCommand extends SyncCommand<Boolean> {

    final long accountId;
    final long folderId;
    final String accountUuid;

    private MailCommunicator communicator;

    public DeleteAllMailsInFolderRestCommand(long accountId, long folderId) {
        this.accountId = accountId;
        this.folderId = folderId;
        // The account UUID is fixed at construction through getAccountUUID, which falls back to an
        // empty string when no account has this id.
        this.accountUuid = getAccountUUID(accountId);
    }

    @Override
    protected Boolean doCommand() throws Exception {

        communicator = getCommunicator(accountUuid);

        Cursor cursor = null;
        String folderUid;
        try {
            cursor = getFolderCursor();
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            folderUid = cursor.getString(cursor.getColumnIndex("uid"));
        } finally {
            Io.closeQuietly(cursor);
        }

        try {
            Response response = communicator.deleteAllMailsInFolder(folderUid);
            // Only 204 counts as success; a 200 reply with a body, for example, still returns
            // false and skips all local cleanup.
            if (response.getStatus() != 204) {
                return false;
            }
        } catch (RequestException e) {
            Timber.e(e, "Could not clear folder");
            return false;
        }

        MailProviderClient.removeAllMailsForFolder(folderId);
        ServiceCommandFactory.refresh(folderId);

        ServiceCommandFactory.compressDatabase(accountUuid);
        ServiceCommandFactory.listFolders(accountUuid, true, true);
        return true;
    }

    /**
     * Kept as separate overridable lookups so that the folder row and the account UUID can be
     * supplied differently.
     */
    protected Cursor getFolderCursor() {
        return MailProviderClient.getFolder(folderId);
    }

    protected String getAccountUUID(long accountId) {
        Account account = Preferences.getPreferences(MailApplication.app).getAccount(accountId);
        return account != null ? account.getUuid() : "";
    }
}
