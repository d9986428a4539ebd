/*
 * Defines the operations a mail controller offers for an account, covering folders, messages,
 * drafts, attachments, pending commands, push and listeners. The static getInstance methods pick
 * the concrete controller: the REST-based one when the account uses a REST store, the other one
 * otherwise. Callers can hold this abstract type without knowing which backend serves an account.
 */
package com.melletix.k9.controller;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Pusher;
import com.meltarix.portal.ui.attachment.AttachmentToView;

import java.util.Collection;
import java.util.Set;

public abstract class AbstractMessagingController {

    /**
     * Delegates to the boolean overload with the account's REST-store flag, so the controller is
     * chosen from the account setting on each call.
     */
    public static AbstractMessagingController getInstance(Account account) {
        return getInstance(account.isUsingRestStore());
    }

    /**
     * True returns RestMessagingController.getInstance() and false returns
     * MessagingController.getInstance(), so whether the same object comes back each time is up to
     * those subclass methods.
     */
    public static AbstractMessagingController getInstance(boolean useRst) {
        return useRst ? RestMessagingController.getInstance() : MessagingController.getInstance();
    }

    public abstract void processPendingCommands(final Account account) throws MessagingException;

    public abstract boolean setupPushing(Account account, boolean forceRegisterOnServer);

    public abstract void refreshRemote(Account account) throws MessagingException;

    public abstract void stopAllPushing();

    public abstract void listFolders(Account account, boolean refreshRemote) throws MessagingException;

    public abstract void loadMoreMessages(Account account, String folder);

    /**
     * Takes the folder both by name and by numeric id, next to the account object and its id,
     * leaving each implementation to use whichever identifiers it needs.
     */
    public abstract void emptyFolder(Account account, long accountId, String folderName, long folderId);

    public abstract void deleteDraft(Account account, String uid);

    public abstract void downloadAttachment(final Account account, final AttachmentToView attachmentToView) throws MessagingException;

    public abstract void addListener(MessagingListener listener);

    public abstract void sendMessage(final Account account, final long messageId);

    public abstract void sendPendingMessages(final Account account);

    public abstract void removeListener(MessagingListener listener);

    public abstract Set<MessagingListener> getListeners();

    public abstract void setFolderSyncState(long accountId, long folderId, boolean sync);

    public abstract void setFlag(final Account account, final long[] messageIds, final Flag flag, final boolean newState);

    public abstract void saveDraft(final Account account, final long messageId);

    public abstract void moveMessages(final Account account, final String srcFolder, final String[] uids, final String folder);

    public abstract void deleteMessages(final Account account, final String folder, final String[] uids);

    public abstract void refreshFolder(final Account account, String folderName, Folder folder);

    public abstract Collection<Pusher> getPushers();

    public abstract void removePusher(Account account);

    public abstract void stopPushing(Account account);
}
