/*
 * Bridges mail-controller callbacks into the UI mail provider and UIController. Most callbacks do
 * nothing for accounts that use the REST store; for the others, each handler turns the callback's
 * account and folder name into provider ids through conversionHelper, and returns early when
 * either id is negative. After a sync, processFolderUpdate compares provider rows with the local
 * store's message uids to build delete, update and add lists. processBodyUpdate then collects the
 * rows whose bodies still need loading. Attachment callbacks write a numeric state onto the
 * provider's attachment row and post EventBus events so the screens can react.
 */
package com.meltarix.portal.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.store.LocalStore;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.event.AttachmentDownloadStartedEvent;
import com.meltarix.portal.event.AttachmentDownloadedEvent;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.ui.attachment.AttachmentActionEvent;
import com.meltarix.portal.ui.attachment.AttachmentToView;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * All folder-level work goes through the same lookup chain: local store folder, then folder uid,
 * then provider folder id.
 */
public class UIMailMessagingListener extends MessagingListener {

    /**
     * Used only to reach the UIController singleton and to check network connectivity.
     */
    private final Context context;

    /**
     * Gives the provider folder id for an account id and a remote folder uid; every caller here
     * treats a negative result as "unknown folder" and stops.
     */
    protected ConversionHelper conversionHelper;

    public UIMailMessagingListener(final Context context) {
        this.context = context;
        conversionHelper = ConversionHelper.getInstance();
    }

    @Override
    public void synchronizeMailboxStarted(final Account account, final String folder) {
        Timber.d("Synchronize Mailbox started: " + account.getEmail() + " folder: " + folder);
    }

    /**
     * Runs the folder diff before the body scan. Any exception from either one, unchecked ones
     * included, is caught and logged, so the callback never throws; if the diff throws, the body
     * scan is skipped for this sync.
     */
    @Override
    public void synchronizeMailboxFinished(final Account account, final String folder, final int totalMessagesInMailbox, final int newMessages) {
        Timber.d("syncMailBoxFinished account: " + account
                + " folder " + folder
                + " totalMessagesInbox " + totalMessagesInMailbox
                + " new messages " + newMessages);

        if (account == null || folder == null) {
            return;
        }

        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            try {
                processFolderUpdate(account, folder);
                processBodyUpdate(account, folder);
            } catch (Exception e) {
                Timber.e(e, "failed to update on refresh");
            }
        }
    }

    /**
     * Computes how the provider's rows for one folder must change to match the local store, then
     * hands the three lists to UIController.updateFolder together with the folder's remote message
     * count and the local folder itself.
     */
    public void processFolderUpdate(final Account account, final String folder) throws MessagingException {
        LocalStore localStore = account.getLocalStore();
        LocalStore.LocalFolder localFolder = localStore.getFolder(folder);
        final long remoteFolderUid = localFolder.getFolderUid();

        final long accountIdToShow = account.getId();
        // A negative account id means the account has no provider counterpart, so the UI is left
        // untouched.
        if (accountIdToShow < 0) {
            return;
        }
        final long folderIdToShow = conversionHelper.getFolderId(accountIdToShow, remoteFolderUid);
        if (folderIdToShow < 0) {
            return;
        }
        List<Long> messagesToDelete = new ArrayList<>();
        List<String> messagesToUpdate = new ArrayList<>();
        List<String> messagesToAdd = new ArrayList<>();

        // This set is consumed by decideOnMessages, which removes every uid it matches; whatever
        // remains afterwards becomes the add list.
        Set<String> localMessagesUid = localFolder.getMessagesUid();

        decideOnMessages(localMessagesUid, accountIdToShow, folderIdToShow,
                messagesToDelete, messagesToUpdate, messagesToAdd);

        UIController uiController = UIController.getInstance(context);
        uiController.updateFolder(accountIdToShow, folderIdToShow, messagesToDelete, messagesToUpdate,
                messagesToAdd, localFolder.getRemoteMessageCount(), localFolder);
    }

    /**
     * Finds provider rows that exist locally but whose body is missing or was never downloaded,
     * and passes them to UIController.updateBodies. That call happens even when the map is empty.
     */
    public void processBodyUpdate(Account account, String folder) throws MessagingException {
        Timber.d("processBodyUpdate account " + account.getEmail() + " folderName " + folder);
        LocalStore localStore = account.getLocalStore();
        LocalStore.LocalFolder localFolder = localStore.getFolder(folder);
        final long remoteFolderUid = localFolder.getFolderUid();

        final long accountIdToShow = account.getId();
        if (accountIdToShow < 0) {
            return;
        }

        final long folderIdToShow = conversionHelper.getFolderId(accountIdToShow, remoteFolderUid);
        if (folderIdToShow < 0) {
            return;
        }

        // Insertion order follows the cursor, so UIController receives the rows in query order,
        // keyed by provider row id with the remote uid as value.
        Map<Long, String> messagesToUpdate = new LinkedHashMap<>();
        Cursor mails = null;
        try {

            mails = MailProviderClient.getAllMails(folderIdToShow, false, false,
                    new String[]{"_id", "uid", "body", "body_downloaded"});
            // A null or empty cursor skips the scan; the local uid set is then never read.
            if (mails != null && mails.getCount() > 0) {
                Set<String> localMessagesUid = localFolder.getMessagesUid();

                fillMessagesToUpdateBodies(messagesToUpdate, mails, localMessagesUid);
            }

        } finally {
            //noinspection ConstantConditions
            Io.closeQuietly(mails);
        }

        UIController uiController = UIController.getInstance(context);
        uiController.updateBodies(accountIdToShow, folderIdToShow, messagesToUpdate, localFolder);
    }

    /**
     * A row qualifies only when its uid is present in the local store and its body is not
     * downloaded or is empty. For example, uid "a" present locally with body_downloaded 1 but no
     * body file is added; a uid not present locally is skipped whatever its flags are.
     */
    protected void fillMessagesToUpdateBodies(final Map<Long, String> messagesToUpdate, final Cursor mails,
                                              final Set<String> localMessagesUid) {
        while (mails.moveToNext()) {
            String remoteUid = mails.getString(mails.getColumnIndex("uid"));
            final boolean isLocalMailUidExists = localMessagesUid.contains(remoteUid);
            final boolean shouldBodiesBeUpdated =
                    isLocalMailUidExists && (!isBodyDownloaded(mails) || isBodyEmpty(mails));

            if (shouldBodiesBeUpdated) {
                final long remoteRecordId = mails.getLong(mails.getColumnIndex("_id"));
                messagesToUpdate.put(remoteRecordId, remoteUid);
            }
        }
    }

    /**
     * A body counts as present only when the stored string parses to a URI and the referenced file
     * exists with a non-zero length. An unparseable or null URI means empty.
     */
    private boolean isBodyEmpty(final Cursor mails) {
        boolean isEmpty = true;
        String mailBodyUriString = mails.getString(mails.getColumnIndex("body"));
        Uri mailBodyUri = BodyFileHelper.getUriFromString(mailBodyUriString);
        if (mailBodyUri != null) {
            File file = BodyFileHelper.getFileFromFileUri(mailBodyUri);
            if (file.exists() && file.length() > 0) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    /**
     * Only the exact value 1 means downloaded; 0 or any other value counts as not downloaded.
     */
    private boolean isBodyDownloaded(final Cursor mails) {
        return mails.getInt(mails.getColumnIndex("body_downloaded")) == 1;
    }

    /**
     * Splits the provider's rows against the local uid set. For example, provider uids {a, b} and
     * local uids {b, c} give update [b], delete [row id of a], add [c]. Matched uids are removed
     * from the caller's set, so a second provider row with the same uid finds it gone and lands in
     * the delete list.
     */
    protected void decideOnMessages(final Set<String> localMessagesUid, final long accountIdToShow, final long folderIdToShow,
                                    final List<Long> messagesToDelete, final List<String> messagesToUpdate,
                                    final List<String> messagesToAdd) throws MessagingException {
        Cursor beforeUpdateMails = null;
        try {
            beforeUpdateMails = MailProviderClient.getAllMails(folderIdToShow, false, true,
                    new String[]{"_id", "uid"});
            // A null cursor skips the loop, so nothing is updated or deleted and every local uid
            // ends up in the add list.
            while (beforeUpdateMails != null && beforeUpdateMails.moveToNext()) {
                String remoteUid = beforeUpdateMails.getString(beforeUpdateMails.getColumnIndex("uid"));
                final boolean isLocalMailUidExists = localMessagesUid.contains(remoteUid);
                if (isLocalMailUidExists) {
                    messagesToUpdate.add(remoteUid);
                    localMessagesUid.remove(remoteUid);
                } else {
                    messagesToDelete.add(beforeUpdateMails.getLong(beforeUpdateMails.getColumnIndex("_id")));
                }
            }
        } finally {
            //noinspection ConstantConditions
            Io.closeQuietly(beforeUpdateMails);
        }

        // Only the uids that matched no provider row are still in the set at this point.
        messagesToAdd.addAll(localMessagesUid);
    }

    /**
     * Reruns only the folder diff, not the body scan. A null or empty folder name is ignored.
     */
    @Override
    public void folderStatusChanged(Account account, String folder, int unreadMessageCount) {
        Timber.d("Folder status has changed !!! " + folder + " unreadcount: " + unreadMessageCount);

        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            if (!TextUtils.isEmpty(folder)) {
                try {
                    processFolderUpdate(account, folder);
                } catch (Exception e) {
                    Timber.w(e, "can not update the folder");
                }
            }
        }
    }

    /**
     * Pushes the unread and remote counts for one folder to UIController, with the same id
     * resolution and early returns as the other handlers.
     */
    @Override
    public void folderUnreadCountChanged(Account account, String folderName, int unreadMessageCount) {

        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            Timber.d("Folder unread count changed " + folderName + " unread: " + unreadMessageCount);
            try {
                LocalStore localStore = account.getLocalStore();
                LocalStore.LocalFolder localFolder = localStore.getFolder(folderName);

                final long accountId = account.getId();
                if (accountId < 0) {
                    return;
                }

                final long remoteFolderUid = localFolder.getFolderUid();

                final long folderId = conversionHelper.getFolderId(accountId, remoteFolderUid);
                if (folderId < 0) {
                    return;
                }

                //the unread count is shown as zero for the drafts, sent and trash folders
                int unreadMessagesCountToShow = unreadMessageCount;
                // For example, an unread count of 4 for the sent folder is reported as 0, while
                // the remote message count is still passed through unchanged.
                if (account.getDraftsFolderName().equals(folderName)
                        || account.getSentFolderName().equals(folderName)
                        || account.getTrashFolderName().equals(folderName)) {
                    unreadMessagesCountToShow = 0;
                }

                UIController.getInstance(context).updateMessageCountsOfFolder(folderId,
                        unreadMessagesCountToShow,
                        localFolder.getRemoteMessageCount());

            } catch (MessagingException e) {
                Timber.w(e, "can not update the folder " + folderName);
            }
        }
    }

    /**
     * Only clears the folder's refreshing flag; the diff and body scan are not run after a
     * failure.
     */
    @Override
    public void synchronizeMailboxFailed(Account account, String folder, String message) {
        Timber.d("Sync Failed: " + message);
        if (account == null || folder == null) {
            return;
        }

        boolean wasAccountUsingRestStore = account.isUsingRestStore();
        if (!wasAccountUsingRestStore) {
            try {
                setFolderRefreshing(account, folder, false);
            } catch (MessagingException e) {
                Timber.e(e, "synchronizeMailboxFailed failed " + folder);
            }
        }
    }

    /**
     * Resolves the provider folder id and forwards the flag to UIController; a negative account or
     * folder id silently does nothing.
     */
    protected void setFolderRefreshing(Account account, String folderName, boolean isRefreshing) throws MessagingException {
        LocalStore localStore = account.getLocalStore();
        LocalStore.LocalFolder localFolder = localStore.getFolder(folderName);
        final long remoteFolderUid = localFolder.getFolderUid();

        final long accountId = account.getId();
        if (accountId < 0) {
            return;
        }

        final long localFolderId = conversionHelper.getFolderId(accountId, remoteFolderUid);
        if (localFolderId < 0) {
            return;
        }
        UIController.getInstance(context).setFolderRefreshing(localFolderId, isRefreshing);
    }

    /**
     * Delegates to the uid overload, which repeats the REST-store check.
     */
    @Override
    public void listLocalMessagesRemoveMessage(Account account, String folder, Message message) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            Timber.d("Removing messages for account \"" + account
                    + "\", folder \"" + folder
                    + "\" message \"" + message.getUid() + "\"");

            listLocalMessagesRemoveMessage(account, folder, message.getUid());
        }
    }

    @Override
    public void listLocalMessagesRemoveMessage(Account account, String folder, String messageUid) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            try {
                LocalStore localStore = account.getLocalStore();
                LocalStore.LocalFolder localFolder = localStore.getFolder(folder);
                final long remoteFolderUid = localFolder.getFolderUid();

                final long accountId = account.getId();
                if (accountId < 0) {
                    return;
                }

                final long folderId = conversionHelper.getFolderId(accountId, remoteFolderUid);
                if (folderId < 0) {
                    return;
                }

                MailProviderClient.removeMail(accountId, folderId, messageUid);
            } catch (MessagingException e) {
                Timber.w(e, "listLocalMessagesRemoveMessage failed " + folder);
            }
        }
    }

    @Override
    public void listFoldersFinished(Account account) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            Timber.d("Loading folders finished updating current status");
            try {
                // The returned folder is discarded; a failure here is only logged, and the folder
                // listing below still runs.
                account.getLocalStore().getFolder(account.getOutboxFolderName());
            } catch (MessagingException e) {
                Timber.w(e, "Cannot resolve/create Outbox folder");
            }

            UIController controller = UIController.getInstance(context);
            controller.listFolders(account.getUuid());
        }
    }

    /**
     * Failures of the folder listing are ignored on purpose.
     */
    @Override
    public void listFoldersFailed(Account account, String message) {
        //NOOP
    }

    /**
     * Forwards to synchronizeMailboxStarted, which only logs.
     */
    @Override
    public void deleteOrMoveMessagesStarted(Account account, String destinationFolder) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            Timber.d("deleteOrMoveMessagesStarted");
            synchronizeMailboxStarted(account, destinationFolder);
        }
    }

    /**
     * After a move or delete, requests a server refresh of the destination folder when the
     * provider holds no rows for it and a network connection is active. The early returns inside
     * the try still reach the finally that closes the cursor.
     */
    @Override
    public void deleteOrMoveMessagesFinished(Account account, String destinationFolder) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            Timber.d("deleteOrMoveMessagesFinished");
            Cursor allMails = null;
            try {

                final long remoteAccountId = account.getId();
                if (remoteAccountId < 0) {
                    return;
                }

                LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(destinationFolder);
                final long localId = conversionHelper.getFolderId(remoteAccountId, localFolder.getFolderUid());
                if (localId < 0) {
                    return;
                }

                allMails = MailProviderClient.getAllMails(localId, false, false, new String[]{"_id"});
                final int count = (allMails != null) ? allMails.getCount() : 0;
                Timber.d("deleteOrMoveMessagesFinished allMails.getCount() " + count);

                // For example, a null cursor or a count of 0 with the network up triggers
                // ServiceCommandFactory.refresh(localId); any row present means no refresh.
                boolean shouldFolderBeRefreshed = allMails == null || allMails.getCount() == 0;
                if (shouldFolderBeRefreshed && NetworkUtils.hasActiveNetworkConnection(context)) {
                    Timber.d("deleteOrMoveMessagesFinished refreshFolderWhenNoMessagesLocally ");
                    ServiceCommandFactory.refresh(localId);
                }
            } catch (MessagingException e) {
                Timber.w(e, "deleteOrMoveMessagesFinished");
            } finally {
                Io.closeQuietly(allMails);
            }
        }
    }

    @Override
    public void synchronizeMailboxHeadersFinished(Account account, String folder) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            Timber.d("synchronize headers finished");
            if (!TextUtils.isEmpty(folder)) {
                try {
                    processFolderUpdate(account, folder);
                } catch (Exception e) {
                    Timber.e(e, "can not update the folder");
                }
            }
        }
    }

    /**
     * Looks up the single provider row for this uid in the resolved folder and passes the loaded
     * message to UIController.updateSingleMailBody. If no row is found, nothing changes.
     */
    @Override
    public void loadMessageForDisplayFinished(Account account, String folder, String uid, LocalStore.LocalMessage message) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            Timber.d("loadMessageForViewFinished finished");
            Cursor mails = null;
            try {
                final long accountId = account.getId();
                if (accountId < 0) {
                    return;
                }

                final long folderId = conversionHelper.getFolderId(accountId,
                        account.getLocalStore().getFolder(folder).getFolderUid());
                if (folderId < 0) {
                    return;
                }
                mails = MailProviderClient.getMail(folderId, uid, new String[]{"_id"});
                if (mails != null && mails.moveToFirst()) {
                    long mailRecordId = mails.getLong(mails.getColumnIndex("_id"));
                    UIController.getInstance(context).updateSingleMailBody(mailRecordId, message);
                }
            } catch (MessagingException e) {
                Timber.e(e, "can not update the body of an single mail");
            } finally {
                Io.closeQuietly(mails);
            }
        }
    }

    /**
     * Only tagged loads are tracked. The tag must be an AttachmentToView, or the cast throws. The
     * attachment row gets state 3, and a started event carries the view's id and mail id.
     */
    @Override
    public void loadAttachmentStarted(Account account, Message message, Part part, Object tag, boolean requiresDownload) {
        if (tag != null) {
            AttachmentToView attachmentToFetch = (AttachmentToView) tag;
            MailProviderClient.updateAttachment(attachmentToFetch.mailId, attachmentToFetch.attachmentId, 3);
            EventBus.getDefault().post(new AttachmentDownloadStartedEvent(attachmentToFetch.id, attachmentToFetch.mailId));
        }
    }

    /**
     * Has two paths: tagged loads take their ids from the AttachmentToView tag, while untagged
     * loads resolve the ids through the provider.
     */
    @Override
    public void loadAttachmentFinished(Account account, Message message, Part part, Object tag) {
        if (tag != null) {
            AttachmentToView attachmentToShow = (AttachmentToView) tag;

            try {
                // Assumes the part's body is a LocalAttachmentBody; its content URI is stored with
                // state 2.
                String contentUri = ((LocalStore.LocalAttachmentBody) part.getBody()).getContentUri().toString();
                MailProviderClient.updateAttachment(attachmentToShow.mailId, attachmentToShow.attachmentId, contentUri, 2);
            } catch (MessagingException e) {
                Timber.e(e, "updateAttachment failed");
            }

            // Both events are posted even when storing the URI failed, and the method returns
            // before reaching the untagged path.
            EventBus.getDefault().post(new AttachmentActionEvent(attachmentToShow));
            EventBus.getDefault().post(new AttachmentDownloadedEvent(attachmentToShow.attachmentId, attachmentToShow.mailId));
            return;
        }

        // The provider lookup goes account uuid, then folder name, then message uid, and returns
        // at the first step that finds no row. The finally block passes all three cursors to
        // Io.closeQuietly, including on those early returns.
        Cursor accountCursor = null;
        Cursor folderCursor = null;
        Cursor mailCursor = null;
        try {
            accountCursor = MailProviderClient.getAccount(account.getUuid());
            if (accountCursor == null || !accountCursor.moveToFirst()) {
                return;
            }
            long accountId = accountCursor.getLong(accountCursor.getColumnIndex("_id"));
            folderCursor = MailProviderClient.getFolder(accountId, message.getFolder().getName());
            if (folderCursor == null || !folderCursor.moveToFirst()) {
                return;
            }
            long folderId = folderCursor.getLong(folderCursor.getColumnIndex("_id"));
            mailCursor = MailProviderClient.getMail(folderId, message.getUid(), new String[]{"_id"});
            if (mailCursor == null || !mailCursor.moveToFirst()) {
                return;
            }
            long mailId = mailCursor.getLong(mailCursor.getColumnIndex("_id"));
            // Assumes the part is a LocalAttachmentBodyPart, since that is the only source of the
            // attachment id.
            long attachmentId = ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId();

            try {
                String contentUri = ((LocalStore.LocalAttachmentBody) part.getBody()).getContentUri().toString();
                MailProviderClient.updateAttachment(mailId, attachmentId, contentUri, 2);
                // Unlike the tagged path, the downloaded event is posted only after the URI has
                // been stored.
                EventBus.getDefault().post(new AttachmentDownloadedEvent(attachmentId, mailId));
            } catch (MessagingException e) {
                Timber.e(e, "Error while trying to getbody from attachment");
            }
        } finally {
            Io.closeQuietly(accountCursor);
            Io.closeQuietly(folderCursor);
            Io.closeQuietly(mailCursor);
        }
    }

    /**
     * Tagged loads get state 1 written to their attachment row; untagged failures are ignored.
     */
    @Override
    public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String reason) {
        if (tag != null) {
            AttachmentToView attachmentToFetch = (AttachmentToView) tag;
            MailProviderClient.updateAttachment(attachmentToFetch.mailId, attachmentToFetch.attachmentId, 1);
            Timber.d("loadAttachmentFailed(): " + attachmentToFetch.attachmentId);
        }
    }

    /**
     * Makes sure the outbox is known to the provider before sending. When its id is unknown, the
     * folder list is requested again, and the start is still logged through
     * synchronizeMailboxStarted.
     */
    @Override
    public void sendPendingMessagesStarted(Account account) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            try {
                LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(account.getOutboxFolderName());
                final long remoteFolderUid = localFolder.getFolderUid();

                final long accountId = account.getId();
                if (accountId < 0) {
                    return;
                }
                final long folderId = conversionHelper.getFolderId(accountId, remoteFolderUid);
                if (folderId < 0) {
                    //no outbox folder known yet, so list the folders again
                    UIController.getInstance(context).listFolders(account.getUuid());
                }
                synchronizeMailboxStarted(account, account.getOutboxFolderName());

            } catch (MessagingException e) {
                Timber.e(e, "failed to find folder OUTBOX");
            }
        }
    }

    /**
     * Reuses the sync-finished handler with zero counts, so the outbox gets the same folder diff
     * and body scan as a synced folder.
     */
    @Override
    public void sendPendingMessagesCompleted(Account account) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            synchronizeMailboxFinished(account, account.getOutboxFolderName(), 0, 0);
        }
    }

    /**
     * Reuses the sync-failed handler so the outbox's refreshing flag is cleared.
     */
    @Override
    public void sendPendingMessagesFailed(Account account, String reason) {
        final boolean isAccountUsingRestStore = account.isUsingRestStore();
        if (!isAccountUsingRestStore) {
            synchronizeMailboxFailed(account, account.getOutboxFolderName(), reason);
        }
    }

    /**
     * Immutable holder for a sync error message.
     */
    public static class SyncFailedEvent {

        public final String errorMessage;

        public SyncFailedEvent(final String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

}
