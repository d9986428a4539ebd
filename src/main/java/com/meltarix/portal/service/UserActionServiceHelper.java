/*
 * Carries out user mail actions (delete, mark read or unread, star, flag, spam, move, empty, load
 * more, refresh, poll and attachment downloads) by first reading and adjusting rows through
 * MailProviderClient and then handing the server-side work to the account's
 * AbstractMessagingController. Message ids are looked up in the provider to find their account
 * uid, folder path and server uid, and bulk methods group ids by account, and sometimes by folder,
 * from cursors sorted on those columns before calling the controller. Unread-count changes are
 * collected as per-folder deltas and queued into a MailProviderBatchOperation that is started,
 * filled and committed in that order. NMA rows go to NativeMessageAdsDatabase with tracking calls
 * instead of the controller. Accounts are resolved through Preferences by uuid or numeric id, and
 * a missing account ends most actions with at most a log line.
 */
package com.meltarix.portal.service;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.RestMessagingController;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.service.MailService;
import com.meltarix.portal.adapter.RestUiController;
import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.ads.nma.NativeMessageAdsDatabase;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.attachment.AttachmentToView;
import com.meltarix.portal.ui.database.MailProviderBatchOperation;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * The only field is the injected tracker; each method resolves what it needs from the provider or
 * Preferences on every call, so one instance can be reused across actions.
 */
@SuppressWarnings("PMD.ExcessivePublicCount")
public class UserActionServiceHelper {

    /**
     * Filled by the application component in the constructor; used for the NMA tracking URLs and
     * for the move-to-folder tracking event.
     */
    @Inject
    Tracker trackerHelper;

    public UserActionServiceHelper() {
        // Injection runs here, so the application component must already be available when this
        // helper is constructed.
        ComponentProvider.getApplicationComponent().inject(this);
    }

    /**
     * Deletes the given provider ids in two phases. First, in one batch, it lowers the stored
     * unread count of each folder that holds unread mails among them. Then it groups the ids by
     * account and folder path and asks each account's controller to delete those server uids. Null
     * or empty input does nothing.
     */
    protected void deleteSelectedMessages(long[] checkedMessages) {
        if (checkedMessages == null || checkedMessages.length == 0) {
            return;
        }
        try {
            MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();

            batchOperation.start();

            // Maps folder id to a negative delta; three unread mails in folder 7 and one read mail
            // there give {7: -3}, because read mails add nothing.
            HashMap<Integer, Integer> unreadCountModificators = new HashMap<>();
            Cursor oneMail;
            for (long messageId : checkedMessages) {
                // Only the two columns needed for the delta are read; a null cursor or an id with
                // no row is skipped.
                oneMail = MailProviderClient.getMail(messageId, new String[] { "folder_id", "unread" });
                try {
                    if (oneMail != null && oneMail.moveToFirst()) {
                        int folderId = oneMail.getInt(oneMail.getColumnIndex("folder_id"));
                        boolean isUnread = oneMail.getInt(oneMail.getColumnIndex("unread")) > 0;
                        if (isUnread) {
                            if (!unreadCountModificators.containsKey(folderId)) {
                                unreadCountModificators.put(folderId, -1);
                            } else {
                                unreadCountModificators.put(folderId, unreadCountModificators.get(folderId) - 1);
                            }
                        }
                    }
                } finally {
                    // Closed inside the loop's finally so each id's cursor is released before the
                    // next query, even when reading a column throws.
                    Io.closeQuietly(oneMail);
                }
            }
            // Only queues the folder updates into this batch; they take effect with the commit on
            // the next step, together with nothing else.
            setCalculatedUnreadCount(batchOperation, unreadCountModificators);

            batchOperation.commit();
        } catch (OperationApplicationException | RemoteException e) {
            Timber.e(e, "toggle read/unread failed");
        }

        // Runs outside the try, so the server delete is still requested when the local count
        // update failed and was only logged.
        Map<Account, Map<String, List<String>>> messageUidsByAccountAndFolderPath = splitMessagesByAccountAndFolder(checkedMessages);
        for (Account account : messageUidsByAccountAndFolderPath.keySet()) {
            Map<String, List<String>> messageUidsByFolderPath = messageUidsByAccountAndFolderPath.get(account);
            for (String folderPath : messageUidsByFolderPath.keySet()) {
                List<String> uids = messageUidsByFolderPath.get(folderPath);
                // One controller call per account and folder path, each with only that folder's
                // uids.
                AbstractMessagingController.getInstance(account).deleteMessages(account, folderPath, uids.toArray(new String[uids.size()]));
            }
        }
    }

    /**
     * Turns per-folder deltas into absolute counts: reads each folder's stored unread_count and
     * queues oldCount plus the delta into the batch, so a stored 10 with a delta of -3 queues 7.
     * Folders with no row are skipped. It only queues; the caller must start the batch before and
     * commit it after.
     */
    public void setCalculatedUnreadCount(MailProviderBatchOperation batchOperation, Map<Integer, Integer> folderUnreadModificator) {
        for (Integer fId : folderUnreadModificator.keySet()) {
            int countModification = folderUnreadModificator.get(fId);
            Cursor folderCursor = null;
            try {
                folderCursor = MailProviderClient.getFolder(fId.intValue());
                if (folderCursor != null && folderCursor.moveToFirst()) {
                    int oldCount = folderCursor.getInt(folderCursor.getColumnIndex("unread_count"));
                    batchOperation.updateFolderUnreadCount(fId.intValue(), oldCount + countModification);
                }
            } finally {
                Io.closeQuietly(folderCursor);
            }
        }
    }

    /**
     * Returns the server uid of each provider id the query finds, in the cursor's order. Ids with
     * no row are dropped, so the array can be shorter than the input, and a null cursor gives an
     * empty array.
     */
    public String[] getMessageUidsBySelectedMails(long[] checkedMessages) {
        Cursor uidsCursor = null;
        try {
            uidsCursor = MailProviderClient.getMailsExtended(checkedMessages, new String[] { "uid" });

            List<String> messageUids = new ArrayList<>();
            while (uidsCursor != null && uidsCursor.moveToNext()) {
                messageUids.add(uidsCursor.getString(uidsCursor.getColumnIndex("uid")));
            }
            return messageUids.toArray(new String[messageUids.size()]);
        } finally {
            Io.closeQuietly(uidsCursor);
        }
    }

    /**
     * Looks the account up by uuid in the application-wide Preferences; callers check the result
     * for null.
     */
    protected Account getAccount(String accountUuid) {
        return Preferences.getPreferences(MailApplication.app).getAccount(accountUuid);
    }

    /**
     * delete a single message.
     * 
     * @param messageId
     *            - the id of the message.
     */
    public void deleteMessageById(long messageId) {
        // DEFAULT_VALUE marks that no message was chosen, so nothing is done for it.
        if (messageId != UserActionServicePriority.DEFAULT_VALUE) {
            Cursor folderCursor = null;
            Cursor singleMail = null;
            try {
                // One query reads everything needed to choose between an NMA delete and a mail
                // delete, plus the folder path for the controller and the folder id for the count
                // updates.
                singleMail = MailProviderClient.getMailExtended(messageId, new String[] { "is_nma", "unread",
                        "account_uid", "uid", "folder_id", "path" });
                if (singleMail != null && singleMail.moveToFirst()) {

                    boolean isNMA = singleMail.getInt(singleMail.getColumnIndex("is_nma")) == 1;
                    boolean unread = singleMail.getInt(singleMail.getColumnIndex("unread")) == 1;
                    String accountUuid = singleMail.getString(singleMail.getColumnIndex("account_uid"));
                    String messageUid = singleMail.getString(singleMail.getColumnIndex("uid"));
                    // folder_id is read as an int and widened to long for the folder calls below.
                    long folderId = singleMail.getInt(singleMail.getColumnIndex("folder_id"));
                    String folderPath = singleMail.getString(singleMail.getColumnIndex("path"));

                    // Regular mail goes to the account's controller and then has its folder counts
                    // lowered here; NMA rows skip the controller and folder counts and go to
                    // deleteNMA.
                    if (!isNMA) {
                        Account account = getAccount(accountUuid);
                        if (account != null) {
                            AbstractMessagingController.getInstance(account).deleteMessages(account, folderPath, new String[] { messageUid });

                            // Counts are read after the controller call and written directly, not
                            // batched: a folder with message_count 20 and unread_count 4 becomes
                            // 19 and 3 when the deleted mail was unread, or 19 and 4 when it was
                            // read.
                            folderCursor = MailProviderClient.getFolder(folderId);
                            if (folderCursor != null && folderCursor.moveToFirst()) {
                                int messageCount = folderCursor.getInt(folderCursor.getColumnIndex("message_count"));
                                MailProviderClient.updateFolderMessageCount(folderId, messageCount - 1);
                                if (unread) {
                                    int unreadCount = folderCursor.getInt(folderCursor.getColumnIndex("unread_count"));
                                    MailProviderClient.updateFolderUnreadCount(folderId, unreadCount - 1);

                                }
                            }
                        }
                    } else {
                        // Reads the same uid column as messageUid above; for NMA rows it is the ad
                        // uuid.
                        String nmaUid = singleMail.getString(singleMail.getColumnIndex("uid"));
                        deleteNMA(accountUuid, nmaUid);
                    }
                }
            } finally {
                // folderCursor is still null here when the mail was an NMA, the account was
                // missing, or no mail row was found.
                Io.closeQuietly(folderCursor);
                Io.closeQuietly(singleMail);
            }
        }
    }

    /**
     * Fires the ad's delete-tracking URL when its row exists, then marks it read and deleted for
     * the account; the two marks run even when no ad row was found.
     */
    protected void deleteNMA(String accountUuid, String nmaUid) {
        // delete from DB
        NativeMessageAdsDatabase nmaDatabase = NativeMessageAdsDatabase.getInstance(MailApplication.app);
        NativeMessageAdResponse response = nmaDatabase.getNMAMessageByUuid(nmaUid);
        if (response != null) {
            trackerHelper.trackCustomUrl(response.getTrackingDelete());
        }
        nmaDatabase.markAsRead(nmaUid);
        nmaDatabase.markAsDeleted(accountUuid, nmaUid);
    }

    /**
     * Queues the new unread state for each id in one provider batch, adjusts folder unread counts
     * only for mails whose stored state actually changes, commits, and then sets SEEN through each
     * account's controller.
     */
    public void setUnreadSelectedMessages(long[] checkedMessages, boolean newUnreadState) {
        try {
            MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
            batchOperation.start();

            HashMap<Integer, Integer> unreadCountModificators = new HashMap<>();
            for (long mailId : checkedMessages) {
                // The stored state read below is compared with newUnreadState, so only real
                // changes count; the queued update is applied with the commit after the loop.
                batchOperation.updateMailUnread(mailId, newUnreadState);
                Cursor dbMailCursor = null;
                try {
                    dbMailCursor = MailProviderClient.getMail(mailId, new String[] { "folder_id", "unread" });
                    if (dbMailCursor != null && dbMailCursor.moveToFirst()) {
                        int folderId = dbMailCursor.getInt(dbMailCursor.getColumnIndex("folder_id"));
                        boolean isUnread = dbMailCursor.getInt(dbMailCursor.getColumnIndex("unread")) > 0;
                        // Example: marking three mails of folder 4 unread when one of them already
                        // is gives {4: +2}; mails already in the target state add nothing.
                        if (newUnreadState != isUnread) {
                            if (!unreadCountModificators.containsKey(folderId)) {
                                unreadCountModificators.put(folderId, newUnreadState ? 1 : -1);
                            } else {
                                unreadCountModificators.put(folderId, unreadCountModificators.get(folderId) + (newUnreadState ? 1 : -1));
                            }
                        }
                    }

                } finally {

                    Io.closeQuietly(dbMailCursor);
                }
            }

            setCalculatedUnreadCount(batchOperation, unreadCountModificators);

            batchOperation.commit();
        } catch (OperationApplicationException | RemoteException e) {
            Timber.e(e, "toggle read/unread failed");
        }

        // Runs outside the try, so the flag is still sent to the server when the local batch
        // failed and was only logged.
        Map<Account, List<Long>> messageByAccount = splitMessagesByAccount(checkedMessages);
        for (Map.Entry<Account, List<Long>> entry : messageByAccount.entrySet()) {
            Account account = entry.getKey();
            List<Long> messageIds = entry.getValue();

            AbstractMessagingController messagingController = getMessagingController(account);
            // The boxed list is converted because setFlag takes a primitive long array.
            Long[] longArray = messageIds.toArray(new Long[messageIds.size()]);
            long[] longArrayPrimitive = toPrimitives(longArray);
            // SEEN is the inverse of unread: newUnreadState true clears SEEN, false sets it.
            messagingController.setFlag(account, longArrayPrimitive, Flag.SEEN, !newUnreadState);
        }
    }

    /**
     * Unboxes element by element into a new array of the same length; a null element throws
     * NullPointerException on unboxing.
     */
    protected long[] toPrimitives(Long... objects) {
        long[] result = new long[objects.length];
        for (int i = 0; i < objects.length; ++i) {
            result[i] = objects[i];
        }
        return result;
    }

    /**
     * Groups provider ids by Account. The query sorts by account_uid then path, so rows of one
     * account arrive together and getAccount runs only when the uuid changes, while the map lookup
     * merges ids into the account's existing list.
     */
    private Map<Account, List<Long>> splitMessagesByAccount(long[] checkedMessages) {
        Map<Account, List<Long>> returnMap;
        Cursor dbMailsCursor = null;
        try {
            returnMap = new HashMap<>();
            dbMailsCursor = MailProviderClient.getMailsExtended(checkedMessages, new String[] { "_id",
                    "account_uid",
                    "path" }, "account_uid, path");
            Account currentAccount = null;
            while (dbMailsCursor != null && dbMailsCursor.moveToNext()) {
                String accountUuid = dbMailsCursor.getString(dbMailsCursor.getColumnIndex("account_uid"));
                // Comparing with the cached account's uuid avoids a Preferences lookup for every
                // row.
                if (currentAccount == null || !currentAccount.getUuid().equals(accountUuid)) {
                    currentAccount = getAccount(accountUuid);
                }
                List<Long> currentMessageIds = returnMap.get(currentAccount);
                if (currentMessageIds == null) {
                    currentMessageIds = new ArrayList<>();
                    returnMap.put(currentAccount, currentMessageIds);
                }
                // Stores the provider _id, not the server uid, because these ids are passed to the
                // controller's setFlag.
                currentMessageIds.add(dbMailsCursor.getLong(dbMailsCursor.getColumnIndex("_id")));
            }
        } finally {
            Io.closeQuietly(dbMailsCursor);
        }
        return returnMap;
    }

    /**
     * split messages by account and folder.
     * 
     * @param checkedMessages
     *            ids of message that should be split.
     * @return the map.
     */
    protected Map<Account, Map<String, List<String>>> splitMessagesByAccountAndFolder(long[] checkedMessages) {
        // Builds account to folder path to server uids. It depends on the account_uid,path sort: a
        // new inner map starts whenever the account changes and a new uid list whenever the path
        // changes, and put replaces an earlier entry with the same key, so rows of one group must
        // be adjacent.
        Map<Account, Map<String, List<String>>> returnMap = new HashMap<>();
        Cursor dbMailsCursor = null;
        try {
            dbMailsCursor = MailProviderClient.getMailsExtended(checkedMessages, new String[] { "account_uid",
                    "path", "uid" }, "account_uid,path");
            Account currentAccount = null;
            Map<String, List<String>> currentFolderMessageUids = null;
            List<String> currentUidList = null;
            String currentFolderPath = null;
            while (dbMailsCursor != null && dbMailsCursor.moveToNext()) {
                String accountUuid = dbMailsCursor.getString(dbMailsCursor.getColumnIndex("account_uid"));
                String folderPath = dbMailsCursor.getString(dbMailsCursor.getColumnIndex("path"));
                String uid = dbMailsCursor.getString(dbMailsCursor.getColumnIndex("uid"));

                if (currentAccount == null || !currentAccount.getUuid().equals(accountUuid)) {
                    currentAccount = getAccount(accountUuid);
                    currentFolderMessageUids = new HashMap<>();
                    returnMap.put(currentAccount, currentFolderMessageUids);
                    // Resetting the path on an account change makes an equal path name in the next
                    // account start its own list.
                    currentFolderPath = null;
                }

                // Example: rows (A,INBOX,1), (A,INBOX,2), (A,Sent,3), (B,INBOX,4) yield {A:
                // {INBOX: [1,2], Sent: [3]}, B: {INBOX: [4]}}.
                if (currentFolderPath == null || !folderPath.equals(currentFolderPath)) {
                    currentFolderPath = folderPath;
                    currentUidList = new ArrayList<>();
                    currentFolderMessageUids.put(currentFolderPath, currentUidList);
                }

                currentUidList.add(uid);
            }
        } finally {
            Io.closeQuietly(dbMailsCursor);
        }

        return returnMap;
    }

    /**
     * Flips the stored starred state, writes the new state locally first, then sends FLAGGED with
     * the same value through the account's controller; a missing account leaves the local change
     * in place and only logs a warning.
     */
    public void toggleStar(long mailId) {
        if (mailId != UserActionServicePriority.DEFAULT_VALUE) {
            Cursor dbMailCursor = null;
            try {
                dbMailCursor = MailProviderClient.getMailExtended(mailId, new String[] { "starred",
                        "account_uid" });
                if (dbMailCursor != null && dbMailCursor.moveToFirst()) {
                    // Only a stored 1 counts as starred, so any other value flips to starred.
                    boolean oldStarState = dbMailCursor.getInt(dbMailCursor.getColumnIndex("starred")) == 1;
                    String accountUuid = dbMailCursor.getString(dbMailCursor.getColumnIndex("account_uid"));

                    MailProviderClient.updateMailStarredState(mailId, !oldStarState);
                    Account account = getAccount(accountUuid);
                    if (account != null) {
                        getMessagingController(account).setFlag(account, new long[] { mailId }, Flag.FLAGGED, !oldStarState);
                    } else {
                        Timber.w("toggle star failed as account is not available");
                    }
                }

            } finally {
                Io.closeQuietly(dbMailCursor);
            }
        }
    }

    public void setFlag(long mailId, Flag flag, boolean value) {
        // Only ANSWERED and FORWARDED are handled; any other flag returns without a change. The
        // matching provider column is written first, then the same flag and value go to the mail's
        // account's controller.
        if (flag == Flag.ANSWERED || flag == Flag.FORWARDED) {
            if (mailId != UserActionServicePriority.DEFAULT_VALUE) {
                Cursor dbMailCursor = null;
                try {
                    dbMailCursor = MailProviderClient.getMailExtended(mailId, new String[] { "account_uid" });
                    if (dbMailCursor != null && dbMailCursor.moveToFirst()) {
                        String accountUuid = dbMailCursor.getString(dbMailCursor.getColumnIndex("account_uid"));

                        if (flag == Flag.ANSWERED) {
                            MailProviderClient.updateMailAnsweredState(mailId, value);
                        } else {
                            MailProviderClient.updateMailForwardedState(mailId, value);
                        }

                        Account account = getAccount(accountUuid);
                        if (account != null) {
                            getMessagingController(account).setFlag(account, new long[] { mailId }, flag, value);
                        } else {
                            Timber.w("set flag failed as account is not available");
                        }
                    }

                } finally {
                    Io.closeQuietly(dbMailCursor);
                }
            }
        }
    }

    /**
     * mark messages as spam or not spam and move them accordingly.
     * 
     * @param ctx
     *            the context.
     * @param checkedMessages
     *            ids of the selected messages.
     * @param isSpam
     *            true to mark as spam, false to mark as not spam.
     */
    public void toggleSpam(Context ctx, long[] checkedMessages, boolean isSpam) {
        if (checkedMessages == null || checkedMessages.length == 0) {
            return;
        }
        // Only the first id is read: its account and folder path are used for every selected
        // message, so callers must pass ids from one folder of one account.
        long firstMessage = checkedMessages[0];
        Cursor dbMailCursor = null;
        try {
            dbMailCursor = MailProviderClient.getMailExtended(firstMessage, new String[] { "account_uid",
                    "path" });

            if (dbMailCursor != null && dbMailCursor.moveToFirst()) {

                String accountUuid = dbMailCursor.getString(dbMailCursor.getColumnIndex("account_uid"));
                String sourceFolderPath = dbMailCursor.getString(dbMailCursor.getColumnIndex("path"));

                // Stops before any change when the account is the unified one, unknown, or has no
                // spam folder configured.
                if (!isSpamFolderAvailable(accountUuid)) {
                    return;
                }

                Account account = getAccount(accountUuid);

                if (account != null) {
                    AbstractMessagingController messagingController = AbstractMessagingController.getInstance(account);
                    // The spam flag is set on all selected ids before they are moved.
                    messagingController.setFlag(account, checkedMessages, Flag.EINEUNDEINS_SPAM, isSpam);

                    long accountId = account.getId();
                    Cursor targetFolderCursor = null;
                    try {
                        // folder type 5 is spam, 0 is regular
                        targetFolderCursor = MailProviderClient.getFolder(accountId, isSpam ? 5 : 0);

                        if (targetFolderCursor != null && targetFolderCursor.moveToFirst()) {
                            long targetFolderId = targetFolderCursor.getLong(targetFolderCursor.getColumnIndex("_id"));
                            String targetFolderPath = targetFolderCursor.getString(targetFolderCursor.getColumnIndex("path"));

                            // Server uids are looked up for all selected ids and moved out of the
                            // first mail's folder path.
                            String[] messageUids = getMessageUidsBySelectedMails(checkedMessages);
                            messagingController.moveMessages(account, sourceFolderPath, messageUids, targetFolderPath);

                            // Writes 0 as the target folder's last sync time, as moveMessages does
                            // for its destination folder.
                            MailProviderClient.updateFolderLastSync(targetFolderId, 0L);
                        } else {
                            Timber.w("toggle spam failed, target folder not found");
                        }
                    } finally {
                        Io.closeQuietly(targetFolderCursor);
                    }

                } else {
                    Timber.e("toggle spam failed, account not found");
                }

            }
        } finally {
            Io.closeQuietly(dbMailCursor);
        }
    }

    /**
     * check if a certain account has spam folder available.
     * 
     * @param accountUuid
     *            the account to check. may be mail provider containing all mails.
     * @return true if spam folder available.
     */
    public boolean isSpamFolderAvailable(String accountUuid) {
        // The unified account uid gives false without a lookup; otherwise the account must exist
        // and its spam folder name must differ, ignoring case, from the -NONE- marker.
        if (!AccountHelper.UNIFIED_ACCOUNT_UID.equals(accountUuid)) {
            Account acc = getAccount(accountUuid);
            return (acc != null && !"-NONE-".equalsIgnoreCase((acc.getSpamFolderName())));
        } else {
            return false;
        }
    }

    /**
     * Numeric-id form of the account lookup; it can also return null.
     */
    protected Account getAccount(long accountId) {
        return Preferences.getPreferences(MailApplication.app).getAccount(accountId);
    }

    /**
     * Moves the given ids to the destination folder on the server. The destination row supplies
     * the target path; account and source path come from the first mail row only, and every row
     * adds its uid. Nothing happens when the destination folder, the mails or the account are not
     * found.
     */
    public void moveMessages(Context context, long destinationFolderId, long[] messageIds) {
        List<String> messagesUids = new ArrayList<>(messageIds.length);
        String destinationFolderPath;

        Cursor destinationFolderCursor = null;
        Cursor moveMailsCursor = null;
        try {
            destinationFolderCursor = MailProviderClient.getFolder(destinationFolderId);

            if (destinationFolderCursor != null && destinationFolderCursor.moveToFirst()) {

                destinationFolderPath = destinationFolderCursor.getString(destinationFolderCursor.getColumnIndex("path"));
                moveMailsCursor = MailProviderClient.getMailsExtended(messageIds, new String[] { "_id",
                        "account_uid",
                        "path",
                        "uid" });

                // The first row is read separately to take the account and source path once; the
                // while loop then adds only the uids of the remaining rows.
                if (moveMailsCursor != null && moveMailsCursor.moveToFirst()) {
                    String accountUuid = moveMailsCursor.getString(moveMailsCursor.getColumnIndex("account_uid"));
                    String path = moveMailsCursor.getString(moveMailsCursor.getColumnIndex("path"));
                    messagesUids.add(moveMailsCursor.getString(moveMailsCursor.getColumnIndex("uid")));

                    while (moveMailsCursor.moveToNext()) {
                        messagesUids.add(moveMailsCursor.getString(moveMailsCursor.getColumnIndex("uid")));
                    }

                    Account account = getAccount(accountUuid);
                    if (account != null) {
                        // The tracking event fires only after the account is found, just before
                        // the move is requested.
                        trackerHelper.callTracker(TrackerSection.MOVETARGETFOLDER);

                        String[] uids = messagesUids.toArray(new String[messagesUids.size()]);
                        AbstractMessagingController.getInstance(account).moveMessages(account, path, uids, destinationFolderPath);
                        // Writes 0 as the destination folder's last sync time once the move has
                        // been handed to the controller.
                        MailProviderClient.updateFolderLastSync(destinationFolderId, 0L);
                    }
                }
            }
        } finally {
            Io.closeQuietly(moveMailsCursor);
            Io.closeQuietly(destinationFolderCursor);
        }

    }

    /**
     * Needs both the account and the folder's path from the provider; the account, its id, the
     * path and the folder id are all passed to the controller.
     */
    public void emptyFolder(long accountId, long folderId) {
        if (accountId != UserActionServicePriority.DEFAULT_VALUE) {
            Account account = getAccount(accountId);
            String folderName = getFolderName(folderId);

            if (account != null && folderName != null) {
                getMessagingController(account).emptyFolder(account, accountId, folderName, folderId);
            } else {
                Timber.d("emptyTrash call failed, no account selected");
            }
        }
    }

    /**
     * An unknown uuid resolves to null, which the private overload treats as a request to send for
     * every account.
     */
    public void sendPendingMessages(String accountUuid) {
        sendPendingMessages(getAccount(accountUuid));
    }

    /**
     * An unknown id likewise resolves to null and sends pending messages for every account.
     */
    public void sendPendingMessages(long accountId) {
        sendPendingMessages(getAccount(accountId));
    }

    private void sendPendingMessages(Account account) {

        // A null account means each configured account's pending messages are sent, each through
        // its own controller.
        if (account == null) {
            // send for all accounts
            Context applicationContext = MailApplication.app.getApplicationContext();
            Preferences preferences = Preferences.getPreferences(applicationContext);
            Account[] accounts = preferences.getAccounts();

            for (Account acc : accounts) {
                getMessagingController(acc).sendPendingMessages(acc);
            }
        } else {
            getMessagingController(account).sendPendingMessages(account);
        }

    }

    /*
     * marks an NMA as read.
     */
    public void markNMAasRead(String nmaUuid, Context ctx) {
        NativeMessageAdsDatabase nmaDatabase = NativeMessageAdsDatabase.getInstance(ctx);
        NativeMessageAdResponse response = nmaDatabase.getNMAMessageByUuid(nmaUuid);
        // An unknown uuid does nothing; otherwise the ad is marked read locally, reported through
        // RestUiController, and its click-tracking URL is called.
        if (response != null) {
            nmaDatabase.markAsRead(nmaUuid);
            new RestUiController(ctx).markNMAasRead(nmaUuid);
            trackerHelper.trackCustomUrl(response.getTrackingClick());
        }
    }

    public void loadMoreMessages(Context context, long accountId, long selectedFolderId) {
        // Both ids must be set. For the unified account each account loads more into its inbox and
        // selectedFolderId is not used; otherwise the selected folder of that account loads more.
        // For the unified account a MessagingException is logged per account and the loop goes on.
        if (accountId != UserActionServicePriority.DEFAULT_VALUE && selectedFolderId != UserActionServicePriority.DEFAULT_VALUE) {
            if (accountId == AccountHelper.UNIFIED_ACCOUNT_ID) {
                // unified inbox: load more for the inbox of every account
                Account[] accounts = Preferences.getPreferences(context).getAccounts();
                for (Account account : accounts) {
                    try {
                        if (account.isUsingRestStore()) {
                            // Passing UNIFIED_INBOX_FOLDER_ID takes resetEtag's unified branch,
                            // which runs once for every REST store account in the loop.
                            resetEtag(FolderHelper.UNIFIED_INBOX_FOLDER_ID);
                        }
                        // The inbox name comes from the account's settings, not from a provider
                        // row.
                        getMessagingController(account).loadMoreMessages(account, account.getInboxFolderName());
                        if (account.isWEBDE()) {
                            // Accounts whose isWEBDE check is true also load more into a second
                            // folder with a fixed name.
                            getMessagingController(account).loadMoreMessages(account, "Unbekannt");
                        }
                    } catch (MessagingException e) {
                        Timber.e(e, "Load more messages failed for unified inbox");
                    }
                }
            } else {
                Account account = getAccount(accountId);
                // folderName is null when the folder row is missing and is passed to the
                // controller as is.
                String folderName = getFolderName(selectedFolderId);

                if (account != null) {
                    try {
                        if (account.isUsingRestStore()) {
                            // For REST store accounts the selected folder's etag is reset before
                            // loading more.
                            resetEtag(selectedFolderId);
                        }
                        getMessagingController(account).loadMoreMessages(account, folderName);
                    } catch (MessagingException e) {
                        Timber.w(e, "Load more messages failed");
                    }
                } else {
                    Timber.w("load more messages called for invalid account");
                }
            }
        }
    }

    /**
     * Returns the folder's path column, which the controller calls use as the folder name, or null
     * when no row exists.
     */
    protected String getFolderName(long folderId) {
        String folderName = null;
        Cursor folderCursor = null;
        try {
            folderCursor = MailProviderClient.getFolder(folderId);

            if (folderCursor != null && folderCursor.moveToFirst()) {
                folderName = folderCursor.getString(folderCursor.getColumnIndex("path"));
            }
        } finally {
            Io.closeQuietly(folderCursor);
        }
        return folderName;
    }

    private void resetEtag(long folderId) throws MessagingException {
        // The unified inbox id takes a separate provider call for the unified inbox; any other id
        // has only its own folder's etag overwritten.
        if (folderId == FolderHelper.UNIFIED_INBOX_FOLDER_ID) {
            //unified
            MailProviderClient.resetEtagForUnifiedInbox();
        } else {
            MailProviderClient.setFolderEtag(folderId, "");
        }
    }

    public void accountEntered(Context ctx, long accountId) {
        // Does nothing for DEFAULT_VALUE. Each account that gets the timestamp is saved to
        // Preferences right away, one save per account.
        if (accountId != UserActionServicePriority.DEFAULT_VALUE) {
            long timestamp = MailProviderClient.getMostRecentMailTimeStampForAccount(accountId);
            Preferences preferences = Preferences.getPreferences(ctx);

            // For the unified account every account gets the timestamp fetched for the id passed in.
            // The value is the newest mail time, not the current time.
            if (accountId == AccountHelper.UNIFIED_ACCOUNT_ID) {
                Account[] accounts = preferences.getAccounts();
                for (Account account : accounts) {
                    account.setLastTimeUserEnteredAccount(timestamp);
                    account.save(preferences);
                }
            } else {
                Account account = getAccount(accountId);
                if (account != null) {
                    account.setLastTimeUserEnteredAccount(timestamp);
                    account.save(preferences);
                }
            }
        }
    }

    /**
     * Calls every display-tracking URL of the ad only when shouldCallTracker allows it, then
     * records the current time both on the response and in the ad database through markAsTracked.
     * An unknown uid does nothing.
     */
    public void trackNMADisplay(Context context, String nmaUid) {
        // track NMA display
        NativeMessageAdsDatabase nmaDatabase = NativeMessageAdsDatabase
                .getInstance(context.getApplicationContext());
        NativeMessageAdResponse response = nmaDatabase.getNMAMessageByUuid(nmaUid);
        if (response != null) {
            if (response.shouldCallTracker()) {
                for (String url : response.getTrackingDisplay()) {
                    trackerHelper.trackCustomUrl(url);
                }
                response.setLastTracked(System.currentTimeMillis());
                nmaDatabase.markAsTracked(response.getUuid(), response.getLastTracked());
            }
        }
    }

    /**
     * An unknown account id only logs a warning; a MessagingException from the controller goes to
     * the caller.
     */
    public void listFolders(long accountId, boolean refresh) throws MessagingException {
        Account account = getAccount(accountId);

        if (account != null) {
            AbstractMessagingController messagingController = getMessagingController(account);
            messagingController.listFolders(account, refresh);
        } else {
            Timber.w("failed to list folders, account not found");
        }
    }

    /**
     * The uuid form does nothing, without a log, for an empty uuid or an unknown account.
     */
    public void listFolders(String accountUuid, boolean refresh) throws MessagingException {
        if (!TextUtils.isEmpty(accountUuid)) {
            Account account = getAccount(accountUuid);

            if (account != null) {
                AbstractMessagingController messagingController = getMessagingController(account);
                messagingController.listFolders(account, refresh);
            }
        }
    }

    /**
     * Requests a download for every attachment row the provider returns for the message, building
     * an AttachmentToView from each row; the first MessagingException ends the loop and goes to
     * the caller.
     */
    public void downloadMissingAttachments(Context context, long messageId) throws MessagingException {
        Cursor mailCursor = null;
        Cursor attachmentCursor = null;
        try {
            mailCursor = MailProviderClient.getMailExtended(messageId, new String[] { "account_uid", "uid", "path" });
            // The attachment cursor is opened before the mail row is checked, so both cursors are
            // closed in finally whatever path is taken.
            attachmentCursor = MailProviderClient.getAllAttachments(messageId);
            if (mailCursor != null && mailCursor.moveToFirst()) {
                String accountUuid = mailCursor.getString(mailCursor.getColumnIndex("account_uid"));
                Preferences preferences = Preferences.getPreferences(context);
                Account account = preferences.getAccount(accountUuid);

                if (account != null) {
                    AttachmentToView attachment;
                    while (attachmentCursor != null && attachmentCursor.moveToNext()) {
                        attachment = new AttachmentToView();
                        attachment.cursorInit(attachmentCursor);
                        AbstractMessagingController messagingController = getMessagingController(account);
                        messagingController.downloadAttachment(account, attachment);
                    }
                }

            }
        } finally {
            Io.closeQuietly(mailCursor);
            Io.closeQuietly(attachmentCursor);
        }
    }

    /**
     * Uses the attachment's own accountId field to find the account; an unknown account does
     * nothing.
     */
    public void loadAttachmentAction(AttachmentToView attachment) throws MessagingException {
        Account account = getAccount(attachment.accountId);
        if (account != null) {
            AbstractMessagingController messagingController = getMessagingController(account);
            messagingController.downloadAttachment(account, attachment);
        }
    }

    public void setFolderSyncState(long accountId, long folderId, boolean newState) {
        Account account = getAccount(accountId);
        if (account != null) {
            // Passes the raw account id and folder id on to the controller's own
            // setFolderSyncState.
            AbstractMessagingController messagingController = AbstractMessagingController.getInstance(account);
            messagingController.setFolderSyncState(accountId, folderId, newState);
        } else {
            Timber.w("setFolderSyncState called on invalid account");
        }
    }

    public void setupPushing(long accountId) {
        Context appContext = MailApplication.app.getApplicationContext();
        Account account = Preferences.getPreferences(appContext).getAccount(accountId);
        // Only accounts with REST push are set up, always with true as the second argument; a
        // missing account and an account without REST push log the same warning.
        if (account != null && account.isUsingRestPush()) {
            AbstractMessagingController messagingController = AbstractMessagingController.getInstance(account);
            messagingController.setupPushing(account, true);
        } else {
            Timber.w("setupPushing called on invalid account");
        }
    }

    public void processPendingCommands(String accountUuid) {
        if (accountUuid != null) {
            Account account = getAccount(accountUuid);
            if (account != null) {
                try {
                    // Any exception from the controller, not only MessagingException, is caught
                    // and logged, so a failing account does not reach the caller.
                    getMessagingController(account).processPendingCommands(account);
                } catch (Exception e) {
                    Timber.w(e, "UserActionServicePriority processPendingCommands");
                }
            }
        }
    }

    public void compressDatabase(String accountUuid) {
        if (accountUuid != null) {
            Account account = getAccount(accountUuid);
            if (account != null) {
                // REST store accounts compress through the shared RestMessagingController instance
                // without passing the account; other accounts pass it to MessagingController.
                if (account.isUsingRestStore()) {
                    RestMessagingController.getInstance().compressDatabase();
                } else {
                    MessagingController.getInstance().compressDatabase(account);
                }
            }
        }
    }

    public void refreshFolder(String accountUuid, String folderPath) {
        Account account = getAccount(accountUuid);
        // Needs a known account and a non-empty path; null is passed as the third argument of
        // refreshFolder.
        if (account != null && !TextUtils.isEmpty(folderPath)) {
            getMessagingController(account).refreshFolder(account, folderPath, null);
        } else {
            Timber.w("account or folder not found");
        }
    }

    public void refreshFolder(long folderId) {
        // Negative ids only log; otherwise the folder row supplies both the path and the owning
        // account id.
        if (folderId < 0) {
            Timber.w("folder not found");
        } else {
            Cursor folderCursor = null;
            try {
                folderCursor = MailProviderClient.getFolder(folderId);
                if (folderCursor != null && folderCursor.moveToFirst()) {
                    String folderPath = folderCursor.getString(folderCursor.getColumnIndex("path"));
                    long accountId = folderCursor.getLong(folderCursor.getColumnIndex("account_id"));
                    Account account = getAccount(accountId);
                    if (account != null) {
                        getMessagingController(account).refreshFolder(account, folderPath, null);
                    } else {
                        Timber.w("failed to refresh folder, account not found");
                    }
                }
            } finally {
                Io.closeQuietly(folderCursor);
            }
        }
    }

    /**
     * Deletes, one at a time through deleteMessageById, each mail the provider returns as swiped
     * in the folder, so each delete runs its own queries and writes the folder counts directly.
     */
    public void deleteOldHidden(long folderId) {
        Cursor cursor = null;
        try {
            cursor = MailProviderClient.getSwipedMails(folderId, new String[] {"_id"});
            while (cursor != null && cursor.moveToNext()) {
                long mailId = cursor.getLong(cursor.getColumnIndex("_id"));
                Timber.d("delete hidden mail "+mailId);
                deleteMessageById(mailId);
            }
        } finally {
            Io.closeQuietly(cursor);
        }
    }

    public void poll() {
        Cursor folderCursor = null;
        List<Long> checkedAccountIds = new ArrayList<>();
        try {
            // Sync-enabled folders come one row each, so an account with several such folders
            // appears on several rows.
            folderCursor = MailProviderClient.getSyncEnabledFolders();
            while (folderCursor != null && folderCursor.moveToNext()) {
                long accountId = folderCursor.getLong(folderCursor.getColumnIndex("account_id"));
                String folderPath = folderCursor.getString(folderCursor.getColumnIndex("path"));

                Account account = getAccount(accountId);

                if (account != null && account.getAutomaticCheckIntervalMinutes() > 0) {
                    long currentTime = System.currentTimeMillis();
                    // The folder is refreshed when its account was already checked in this poll,
                    // or when more than the account's interval has passed since its last automatic
                    // check; an interval of 15 minutes needs over 900000 ms. Accounts with an
                    // interval of 0 or less are never polled here.
                    boolean firstOfAccount = !checkedAccountIds.contains(accountId);
                    // A last check 10 minutes ago with a 15-minute interval gives 600000, not
                    // above 900000, so firstOfAccount stays true and each of that account's
                    // folders is skipped in this poll.
                    boolean doCheck = !firstOfAccount || (currentTime - account.getmLastAutomaticCheckTime()) > TimeUnit.MINUTES.toMillis(account.getAutomaticCheckIntervalMinutes());

                    if (doCheck) {
                        AbstractMessagingController messagingController = getMessagingController(account);
                        try {
                            if (firstOfAccount) {
                                // refreshRemote runs only for the first folder of an account that
                                // is checked in this poll.
                                messagingController.refreshRemote(account);
                            }
                            messagingController.refreshFolder(account, folderPath, null);

                            // The check time is saved and the account recorded only after both
                            // refresh calls succeed; after a failure the next folder of that
                            // account is put to the interval test again.
                            account.setLastAutomaticCheckTime(currentTime);
                            account.save(Preferences.getPreferences(MailApplication.app));
                            checkedAccountIds.add(accountId);
                        } catch (MessagingException e) {
                            Timber.e(e, "Error during poll");
                        }
                    }
                }
            }

            // A MessagingException from one refresh is logged and the remaining folders are still
            // checked before the end-of-check save and the rescheduling.
            MailService.saveLastCheckEnd(MailApplication.app);
            MailService.actionReschedulePoll(MailApplication.app, null);
        } finally {
            Io.closeQuietly(folderCursor);
        }
    }

    /**
     * @param account the account to get the controller for
     * @return the messaging controller for the account
     */
    public AbstractMessagingController getMessagingController(Account account) {
        // Overridable hook that most methods here use; several methods call
        // AbstractMessagingController.getInstance directly, so an override does not reach them.
        return AbstractMessagingController.getInstance(account);
    }

    public void storeRefreshAfterPush(long folderId, long accountId) {
        Account account = getAccount(accountId);
        if (account != null) {
            // Only REST store accounts act: the controller is cast to RestMessagingController, so
            // for such accounts getMessagingController must return that type, and the folder path
            // comes from ConversionHelper by folder id. Unknown ids and other accounts do nothing.
            if(account.isUsingRestStore()) {
                RestMessagingController controller = (RestMessagingController) getMessagingController(account);
                ConversionHelper conversionHelper = ConversionHelper.getInstance();
                controller.queueFolderRefresh(account, conversionHelper.getFolderPath(folderId));
            }
        }
    }
}
