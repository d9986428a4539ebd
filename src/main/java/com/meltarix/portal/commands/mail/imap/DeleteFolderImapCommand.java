/*
 * Deletes one folder of an account through the shared messaging controller, as an asynchronous
 * command. The result is true whenever the call returns, and any exception it throws propagates
 * from doCommand.
 */
package com.meltarix.portal.commands.mail.imap;

import com.melletix.k9.controller.MessagingController;
import com.meltarix.portal.commands.AsyncCommand;

public class DeleteFolderImapCommand extends AsyncCommand<Boolean> {
    final long accountId;
    final long folderId;

    public DeleteFolderImapCommand(long accountId, long folderId) {
        this.accountId = accountId;
        this.folderId = folderId;
    }

    @Override
    protected Boolean doCommand() throws Exception {
        MessagingController.getInstance().deleteFolder(accountId, folderId);
        return true;
    }
}
