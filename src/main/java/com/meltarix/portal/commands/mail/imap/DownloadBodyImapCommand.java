package com.meltarix.portal.commands.mail.imap;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingController;
import com.meltarix.portal.commands.AsyncCommand;

public class DownloadBodyImapCommand extends AsyncCommand<Boolean> {

    Account account;
    long mailId;

    public DownloadBodyImapCommand(Account account, long mailId) {
        this.account = account;
        this.mailId = mailId;
    }

    @Override
    protected Boolean doCommand() {
        // This doCommand declares no checked exception; the result is false when the message
        // could not be loaded.
        return MessagingController.getInstance().downloadMessage(account, mailId);
    }

    @Override
    public String toString() {
        return "DownloadBodyImapCommand for " + mailId;
    }
}
