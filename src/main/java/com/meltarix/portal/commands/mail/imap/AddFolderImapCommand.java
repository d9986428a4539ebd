/*
 * Creates a mail folder under the given parent folder of the given account through the shared
 * messaging controller, as an asynchronous command. The result is true once the controller call
 * returns without throwing.
 */
package com.meltarix.portal.commands.mail.imap;

import com.melletix.k9.controller.MessagingController;
import com.meltarix.portal.commands.AsyncCommand;

public class AddFolderImapCommand extends AsyncCommand<Boolean> {

    private String newFolderName;
    private long accountId;
    private long parentFolderId;

    public AddFolderImapCommand(String newFolderName, long accountId, long parentFolderId) {
        this.newFolderName = newFolderName;
        this.accountId = accountId;
        this.parentFolderId = parentFolderId;
    }

    @Override
    protected Boolean doCommand() throws Exception {
        MessagingController.getInstance().createFolder(accountId, parentFolderId, newFolderName);
        return true;
    }
}
