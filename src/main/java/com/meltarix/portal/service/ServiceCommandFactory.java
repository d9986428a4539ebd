package com.meltarix.portal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melletix.k9.MailApplication;
import com.meltarix.portal.helper.AlarmManagerCompat;
import com.meltarix.portal.ui.attachment.AttachmentToView;

import static com.meltarix.portal.service.UserActionServicePriority.ACCOUNT_ID;
import static com.meltarix.portal.service.UserActionServicePriority.ACCOUNT_UID;
import static com.meltarix.portal.service.UserActionServicePriority.ATTACHMENT_OBJECT;
import static com.meltarix.portal.service.UserActionServicePriority.COMMAND;
import static com.meltarix.portal.service.UserActionServicePriority.COMPRESS_DATABASE;
import static com.meltarix.portal.service.UserActionServicePriority.CREATE_ACCOUNT;
import static com.meltarix.portal.service.UserActionServicePriority.DELETE_MESSAGE;
import static com.meltarix.portal.service.UserActionServicePriority.DELETE_PENDING_HIDDEN;
import static com.meltarix.portal.service.UserActionServicePriority.EMPTY_FOLDER;
import static com.meltarix.portal.service.UserActionServicePriority.FOLDER_ID;
import static com.meltarix.portal.service.UserActionServicePriority.FOLDER_NAME;
import static com.meltarix.portal.service.UserActionServicePriority.IS_REFRESH_REMOTE;
import static com.meltarix.portal.service.UserActionServicePriority.IS_SPAM;
import static com.meltarix.portal.service.UserActionServicePriority.IS_TIMING_LOGGER;
import static com.meltarix.portal.service.UserActionServicePriority.LIST_FOLDERS;
import static com.meltarix.portal.service.UserActionServicePriority.LOAD_ATTACHMENT;
import static com.meltarix.portal.service.UserActionServicePriority.LOAD_MISSING_ATTACHMENT;
import static com.meltarix.portal.service.UserActionServicePriority.LOAD_MORE_MESSAGES;
import static com.meltarix.portal.service.UserActionServicePriority.MARK_NMA_AS_READ;
import static com.meltarix.portal.service.UserActionServicePriority.MESSAGES_IDS;
import static com.meltarix.portal.service.UserActionServicePriority.MESSAGE_ID;
import static com.meltarix.portal.service.UserActionServicePriority.MOVE_MESSAGES;
import static com.meltarix.portal.service.UserActionServicePriority.NEW_UNREAD_STATE;
import static com.meltarix.portal.service.UserActionServicePriority.NMA_UID;
import static com.meltarix.portal.service.UserActionServicePriority.PROCESS_PENDING_COMMANDS;
import static com.meltarix.portal.service.UserActionServicePriority.PUSH_REFRESH;
import static com.meltarix.portal.service.UserActionServicePriority.REFRESH;
import static com.meltarix.portal.service.UserActionServicePriority.REQUEST_FEEDBACK;
import static com.meltarix.portal.service.UserActionServicePriority.SEND_PENDING_MESSAGES;
import static com.meltarix.portal.service.UserActionServicePriority.SETUP_PUSHING;
import static com.meltarix.portal.service.UserActionServicePriority.SET_ANSWERED;
import static com.meltarix.portal.service.UserActionServicePriority.SET_FORWARDED;
import static com.meltarix.portal.service.UserActionServicePriority.SET_SPAM;
import static com.meltarix.portal.service.UserActionServicePriority.SET_UNREAD;
import static com.meltarix.portal.service.UserActionServicePriority.SYNC_STATE;
import static com.meltarix.portal.service.UserActionServicePriority.TARGET_FOLDER_ID;
import static com.meltarix.portal.service.UserActionServicePriority.TOGGLE_STAR;
import static com.meltarix.portal.service.UserActionServicePriority.TRACK_NMA_DISPLAY;
import static com.meltarix.portal.service.UserActionServicePriority.UPDATE_SYNC_STATE;
import static com.meltarix.portal.service.UserActionServicePriority.UPDATE_WIDGETS;

/**
 * Creates commands and sends them to the service queue.
 */
@SuppressWarnings({"PMD.ExcessivePublicCount", "PMD.UnnecessaryFinalModifier", "PMD.TooManyStaticImports"})
public class ServiceCommandFactory {

    // Only static helpers; never instantiated.
    private ServiceCommandFactory() { }

    /**
     * Triggers the queued commands of an account.
     *
     * @param accountUuid account uuid.
     */
    public static void processPendingCommands(final String accountUuid) {
        // Every command is an Intent to UserActionServicePriority. COMMAND selects the action and
        // the other extras are its arguments, so the numbers and extra names must match what the
        // service reads.
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, PROCESS_PENDING_COMMANDS);
        intent.putExtra(ACCOUNT_UID, accountUuid);
        MailApplication.app.startService(intent);
    }

    /**
     * Send the queued outgoing messages of an account.
     *
     * @param accountUuid account uuid
     */
    public static void sendPendingMessages(final String accountUuid) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, SEND_PENDING_MESSAGES);
        intent.putExtra(ACCOUNT_UID, accountUuid);
        MailApplication.app.startService(intent);
    }

    /**
     * Send the queued outgoing messages of an account.
     *
     * @param accountId account id
     */
    public static void sendPendingMessages(final long accountId) {
        // Same command as the uuid variant, but the account is addressed by id under ACCOUNT_ID
        // instead of ACCOUNT_UID.
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, SEND_PENDING_MESSAGES);
        intent.putExtra(ACCOUNT_ID, accountId);
        MailApplication.app.startService(intent);
    }

    /**
     * Delete a message by provider id.
     *
     * @param messageId message id
     */
    public static void deleteMessageById(final long messageId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, DELETE_MESSAGE);
        intent.putExtra(MESSAGE_ID, messageId);
        MailApplication.app.startService(intent);
    }

    /**
     * Mark messages as deleted.
     *
     * @param messageIds message ids
     */
    public static void deleteMessageById(final long[] messageIds) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, DELETE_MESSAGE);
        // Same command as the single delete; the array goes under MESSAGES_IDS, while a single
        // id goes under MESSAGE_ID.
        intent.putExtra(MESSAGES_IDS, messageIds);
        MailApplication.app.startService(intent);
    }

    /**
     * Marks messages read/unread.
     *
     * @param messageIds message ids
     * @param newState   new unread state
     */
    public static void toggleUnread(final long[] messageIds, final boolean newState) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, SET_UNREAD);
        intent.putExtra(MESSAGES_IDS, messageIds);
        intent.putExtra(NEW_UNREAD_STATE, newState);
        MailApplication.app.startService(intent);
    }

    /**
     * Toggle star of a message.
     *
     * @param messageId message id
     */
    public static void toggleStar(final long messageId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, TOGGLE_STAR);
        intent.putExtra(MESSAGE_ID, messageId);
        MailApplication.app.startService(intent);
    }

    /**
     * Set spam state on messages.
     *
     * @param messageId message ids
     * @param newState  new spam state
     */
    public static void setSpam(final long[] messageId, final boolean newState) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, SET_SPAM);
        intent.putExtra(MESSAGES_IDS, messageId);
        intent.putExtra(IS_SPAM, newState);
        MailApplication.app.startService(intent);
    }

    /**
     * Move a message to a folder.
     *
     * @param messageIds     message ids
     * @param targetFolderId folder id
     */
    public static void moveMessages(final long[] messageIds, final long targetFolderId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, MOVE_MESSAGES);
        intent.putExtra(TARGET_FOLDER_ID, targetFolderId);
        intent.putExtra(MESSAGES_IDS, messageIds);
        MailApplication.app.startService(intent);
    }

    /**
     * Load more messages of a folder.
     *
     * @param accountId account id
     * @param folderId  folder id
     */
    public static void loadMoreMessages(final long accountId, final long folderId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, LOAD_MORE_MESSAGES);
        intent.putExtra(ACCOUNT_ID, accountId);
        intent.putExtra(FOLDER_ID, folderId);
        intent.putExtra(IS_TIMING_LOGGER, true);
        MailApplication.app.startService(intent);
    }

    /**
     * Load attachments for a message.
     *
     * @param attachmentToView attachment to view.
     */
    public static void loadAttachment(final AttachmentToView attachmentToView) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        // Attachment loads always go to the head of the queue.
        intent.putExtra(COMMAND, LOAD_ATTACHMENT);

        //put this load command to the head of the job-queue
        intent.putExtra("PUT_TO_QUEUE_HEAD", true);

        intent.putExtra(ATTACHMENT_OBJECT, attachmentToView);
        MailApplication.app.startService(intent);
    }

    /**
     * Download missing attachments.
     *
     * @param messageId message id.
     * @param forced    the download.
     */
    public static void downloadMissingAttachments(final long messageId, final boolean forced) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, LOAD_MISSING_ATTACHMENT);
        intent.putExtra(MESSAGE_ID, messageId);
        // The forced flag becomes queue-head priority, so only forced downloads jump the queue.
        intent.putExtra("PUT_TO_QUEUE_HEAD", forced);
        MailApplication.app.startService(intent);
    }

    /**
     * Empty folder.
     *
     * @param accountId account id
     * @param folderId  folder id
     */
    public static void emptyFolder(final long accountId, final long folderId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, EMPTY_FOLDER);
        intent.putExtra(ACCOUNT_ID, accountId);
        intent.putExtra(FOLDER_ID, folderId);
        MailApplication.app.startService(intent);
    }

    /**
     * Mark nma message as read.
     *
     * @param nmaUid nma uid
     */
    public static void markNMAasRead(final String nmaUid) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, MARK_NMA_AS_READ);
        intent.putExtra(NMA_UID, nmaUid);
        MailApplication.app.startService(intent);
    }

    /**
     * Track nma.
     *
     * @param nmaUid nma uid
     */
    public static void trackNMADisplay(final String nmaUid) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, TRACK_NMA_DISPLAY);
        intent.putExtra(NMA_UID, nmaUid);
        MailApplication.app.startService(intent);
    }

    /**
     * Refresh the messages of an account.
     *
     * @param accountUuid account uuid
     * @param folderName  foldername
     */
    public static void refresh(final String accountUuid, final String folderName) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, REFRESH);
        intent.putExtra(ACCOUNT_UID, accountUuid);
        intent.putExtra(FOLDER_NAME, folderName);
        MailApplication.app.startService(intent);
    }

    /**
     * Refresh folder.
     *
     * @param folderId folder id
     */
    public static void refresh(final long folderId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        // Same command as the uuid and folder-name variant, addressed only by folder id.
        intent.putExtra(COMMAND, REFRESH);
        intent.putExtra(FOLDER_ID, folderId);
        MailApplication.app.startService(intent);
    }

    /**
     * starts the compression of the database of the stores
     * to actually free the disk space which was deleted with content provider deletions.
     *
     * @param accountUuid account uuid
     */
    public static void compressDatabase(final String accountUuid) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, COMPRESS_DATABASE);
        intent.putExtra(ACCOUNT_UID, accountUuid);
        MailApplication.app.startService(intent);
    }

    /**
     * Refresh all folders of an account.
     *
     * @param accountUuid       account uuid
     * @param forceListAll      flag for listing all
     * @param putToQueueHead    flag for putting to queue head
     */
    public static void listFolders(final String accountUuid, final boolean forceListAll, final boolean putToQueueHead) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, LIST_FOLDERS);
        intent.putExtra(ACCOUNT_UID, accountUuid);
        // forceListAll is sent as IS_REFRESH_REMOTE.
        intent.putExtra(IS_REFRESH_REMOTE, forceListAll);
        intent.putExtra("PUT_TO_QUEUE_HEAD", putToQueueHead);
        MailApplication.app.startService(intent);
    }

    /**
     * Refresh all folders of an account.
     *
     * @param accountId      account id
     * @param forceListAll   flag for listing all
     * @param putToQueueHead flag for putting to queue head
     */
    public static void listFolders(final long accountId, final boolean forceListAll, final boolean putToQueueHead) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, LIST_FOLDERS);
        intent.putExtra(ACCOUNT_ID, accountId);
        intent.putExtra(IS_REFRESH_REMOTE, forceListAll);
        intent.putExtra("PUT_TO_QUEUE_HEAD", putToQueueHead);
        MailApplication.app.startService(intent);
    }

    /**
     * Enable/disable sync for a folder.
     *
     * @param accountId     account id
     * @param folderId      folder id
     * @param syncState     flag for syncing or not
     */
    public static void setFolderSyncState(final long accountId, final long folderId, final boolean syncState) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, UPDATE_SYNC_STATE);
        intent.putExtra(ACCOUNT_ID, accountId);
        intent.putExtra(FOLDER_ID, folderId);
        intent.putExtra(SYNC_STATE, syncState);
        MailApplication.app.startService(intent);
    }

    /**
     * Restart push service of server for this account.
     *
     * @param accountId the account id
     */
    public static void setupFolderPushing(final long accountId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, SETUP_PUSHING);
        intent.putExtra(ACCOUNT_ID, accountId);
        MailApplication.app.startService(intent);
    }

    /**
     * Mark a message as forwarded.
     *
     * @param messageId message id
     */
    public static void markMailAsForwarded(final long messageId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, SET_FORWARDED);
        intent.putExtra(MESSAGE_ID, messageId);
        MailApplication.app.startService(intent);
    }

    /**
     * Mark a message as answered.
     *
     * @param messageId message id
     */
    public static void markMailAsAnswered(final long messageId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, SET_ANSWERED);
        intent.putExtra(MESSAGE_ID, messageId);
        MailApplication.app.startService(intent);
    }

    /**
     * @param accountUuid       Uuid of the account to load data for.
     * @param requestFeedback   indicates, whether a feedback dialog should be shown at the end.
     * @param forceAdd          Indicates, whether this has to be put to the head of the queue
     */
    public static void createAccount(final String accountUuid, final boolean requestFeedback, final boolean forceAdd) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, CREATE_ACCOUNT);
        intent.putExtra(ACCOUNT_UID, accountUuid);
        // Both flags are added only when true; otherwise the extras are absent rather than false.
        if (requestFeedback) {
            intent.putExtra(REQUEST_FEEDBACK, true);
        }
        if (forceAdd) {
            intent.putExtra("PUT_TO_QUEUE_HEAD", true);
        }
        MailApplication.app.startService(intent);
    }

    /**
     * Widgets update request.
     */
    public static void updateWidgets() {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, UPDATE_WIDGETS);
        MailApplication.app.startService(intent);
    }

    /**
     * Create an alarm to perform a delete on the folder after the alarm expires.
     *
     * @param folderId folder id.
     */
    public static void sendPendingDelete(final long folderId) {
        // A 5000 ms undo window plus the extra 1000 ms below fires the delete at elapsedRealtime +
        // 6000 ms.
        final int pendingUndoDelay = 5000;
        // The folder id, cast to int, is the request code, so each folder gets its own alarm.
        // FLAG_CANCEL_CURRENT drops any earlier pending intent for that folder, so only the latest
        // delete is scheduled.
        final PendingIntent pendingDeleteIntent = PendingIntent
                .getService(MailApplication.app,
                        (int) folderId,
                        getDeletePendingHiddenIntent(folderId),
                        PendingIntent.FLAG_CANCEL_CURRENT);

        final AlarmManagerCompat alarmManager = new AlarmManagerCompat(MailApplication.app);

        //add 1 second more after the undo delay
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + pendingUndoDelay + 1000L,
                pendingDeleteIntent);
    }

    /**
     * Cancels the alarm created by {@link #sendPendingDelete(long)} for the folder.
     *
     * @param folderId folder id
     */
    public static void cancelPendingDelete(final long folderId) {
        // Must use the same component and request code as sendPendingDelete so the alarm matches.
        // FLAG_CANCEL_CURRENT also cancels the old pending intent itself.
        final PendingIntent pendingDeleteIntent = PendingIntent.getService(MailApplication.app, (int) folderId,
                getDeletePendingHiddenIntent(folderId), PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) MailApplication.app.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingDeleteIntent);
    }

    /**
     * @param folderId the folder
     * @return the intent to delete folder a folder "in background".
     */
    private static Intent getDeletePendingHiddenIntent(final long folderId) {
        // Delivered only through the alarm set in sendPendingDelete, never started directly here.
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, DELETE_PENDING_HIDDEN);
        intent.putExtra(FOLDER_ID, folderId);
        return intent;
    }

    /**
     * @param accountId to use.
     * @param folderId  to use.
     */
    public static void queueRefresh(final long accountId, final long folderId) {
        final Intent intent = new Intent(MailApplication.app, UserActionServicePriority.class);
        intent.putExtra(COMMAND, PUSH_REFRESH);
        intent.putExtra(ACCOUNT_ID, accountId);
        intent.putExtra(FOLDER_ID, folderId);
        MailApplication.app.startService(intent);
    }
}
