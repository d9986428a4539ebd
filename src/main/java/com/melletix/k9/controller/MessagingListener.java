/*
 * Callbacks through which a messaging controller reports progress. MessagingController calls them
 * in pairs or sequences: synchronizeMailboxStarted, then synchronizeMailboxHeadersFinished, then
 * Finished or Failed; a Started callback for sending, moving and attachments, then the matching
 * Finished or Failed one.
 */
package com.melletix.k9.controller;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.store.LocalStore;

/**
 * Is told what a messaging controller does. Every method does nothing here, so a listener only
 * overrides what it cares about.
 */
public class MessagingListener {

    public void listFoldersFinished(Account account) {
    }

    public void listFoldersFailed(Account account, String message) {
    }

    public void synchronizeMailboxStarted(Account account, String folder) {
    }

    public void synchronizeMailboxHeadersFinished(Account account, String folder) {
    }

    /**
     * MessagingController passes the server's message count and the number of messages newly
     * fetched in that run.
     */
    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox, int newMessages) {
    }

    public void synchronizeMailboxFailed(Account account, String folder, String message) {
    }

    public void folderStatusChanged(Account account, String folder, int unreadMessageCount) {
    }

    /**
     * MessagingController reports unread counts through folderStatusChanged and does not call
     * this.
     */
    public void folderUnreadCountChanged(Account account, String folderName, int unreadMessageCount) {
    }

    public void listLocalMessagesRemoveMessage(Account account, String folder, Message message) {
    }

    /**
     * This String-uid form is the one MessagingController calls, once for each removed uid.
     */
    public void listLocalMessagesRemoveMessage(Account account, String folder, String messageUid) {
    }

    public void loadMessageForDisplayFinished(Account account, String folder, String uid, LocalStore.LocalMessage message) {
    }

    /**
     * MessagingController passes a null message and false, because attachments are already on the
     * device.
     */
    public void loadAttachmentStarted(Account account, Message message, Part part, Object tag, boolean requiresDownload) {
    }

    public void loadAttachmentFinished(Account account, Message message, Part part, Object tag) {
    }

    public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String reason) {
    }

    public void deleteOrMoveMessagesStarted(Account account, String destinationFolder) {
    }

    public void deleteOrMoveMessagesFinished(Account account, String destinationFolder) {
    }

    public void sendPendingMessagesStarted(Account account) {
    }

    public void sendPendingMessagesCompleted(Account account) {
    }

    public void sendPendingMessagesFailed(Account account, String reason) {
    }
}
