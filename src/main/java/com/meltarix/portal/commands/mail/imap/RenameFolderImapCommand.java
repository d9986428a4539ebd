/*
 * Renames the folder with the given id through the shared messaging controller, as an asynchronous
 * command. The result is true once the call returns; a failure surfaces only as an exception
 * thrown from doCommand.
 */
package com.meltarix.portal.commands.mail.imap;

import com.melletix.k9.controller.MessagingController;
import com.meltarix.portal.commands.AsyncCommand;

/**
 * Rename a folder specified by id.
 */
public class RenameFolderImapCommand extends AsyncCommand<Boolean> {

    private String newFolderName;
    private long accountId;
    private long folderId;

    public RenameFolderImapCommand(String newFolderName, long accountId, long folderId) {
        this.newFolderName = newFolderName;
        this.accountId = accountId;
        this.folderId = folderId;
    }

    @Override
    protected Boolean doCommand() throws Exception {
        MessagingController.getInstance().renameFolder(accountId, folderId, newFolderName);
        return true;
    }
}
