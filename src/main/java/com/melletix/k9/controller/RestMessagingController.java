/*
 * Synchronizes accounts whose remote store is REST based: it refreshes folder lists and folder
 * contents, uploads local drafts, sends the outbox, and turns moves, flag changes, deletes and
 * folder emptying into pending commands. User actions queue a LocalStore.PendingCommand, then ask
 * ServiceCommandFactory to process the queue, and processPendingCommands runs each command against
 * the server. refreshFolder runs draft migration and the queue first, then downloads headers
 * within the folder's visible limit and etag, lets RestUiController apply the changes, fetches
 * missing text bodies and saves the new etag last. Each method closes the MailProviderClient
 * cursors it opens.
 */
package com.melletix.k9.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.mail.CachedFilesMissingException;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.mail.store.UnavailableAccountException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.meltarix.portal.adapter.RestUiController;
import com.meltarix.portal.ads.AdController;
import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.ads.nma.NativeMessageAdsDatabase;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.commands.ads.UpdateNmaCommand;
import com.meltarix.portal.commands.mail.rest.DeleteAllMailsInFolderRestCommand;
import com.meltarix.portal.commands.mail.rest.DownloadMessagesHeadersSyncCommand;
import com.meltarix.portal.event.AttachmentDownloadedEvent;
import com.meltarix.portal.event.DraftsAreOverLimitEvent;
import com.meltarix.portal.event.MessageSentCompletedEvent;
import com.meltarix.portal.event.MessageSentFailedEvent;
import com.meltarix.portal.event.RequestSyncConfirmEvent;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.DraftSyncHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.helper.IntentBuilder;
import com.meltarix.portal.helper.MailUtils;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.restmail.MailAccountQuota;
import com.meltarix.portal.k9ui.restmail.QuotaExceededException;
import com.meltarix.portal.k9ui.restmail.RESTAttachmentHelper;
import com.meltarix.portal.k9ui.restmail.RESTFolder;
import com.meltarix.portal.k9ui.restmail.RESTManager;
import com.meltarix.portal.k9ui.restmail.RESTRequestHelper;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.restmail.RESTTransport;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.network.responses.RestMessageHeaderResponse;
import com.meltarix.portal.network.responses.RestMessagesHeadersListResponse;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.attachment.AttachmentActionEvent;
import com.meltarix.portal.ui.attachment.AttachmentToView;
import com.meltarix.portal.ui.database.MailProvider;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RestMessagingController extends AbstractMessagingController {

    /**
     * The PENDING_COMMAND strings are the keys that processPendingCommands switches on; a queued
     * command whose string matches none of the cases is removed from the queue without any action.
     */
    public static final String PENDING_COMMAND_MOVE_BULK = "com.melletix.k9.MessagingController.moveOrCopyBulk";
    public static final String PENDING_COMMAND_SET_FLAG_BULK = "com.melletix.k9.MessagingController.setFlagBulk";
    public static final String PENDING_COMMAND_REFRESH_FOLDER = "com.melletix.k9.MessagingController.refreshFolder";
    public static final String PENDING_COMMAND_EMPTY_FOLDER = "com.melletix.k9.MessagingController.emptyTrash";
    public static final String PENDING_COMMAND_DRAFTUPLOAD = "com.melletix.k9.MessagingController.append";

    /**
     * All four words must appear in one MessagingException message for isBadArgumentException to
     * mark the failure permanent, so that the command is dropped instead of blocking the queue.
     */
    protected static final String COMMAND_ERROR_BAD = "BAD";
    protected static final String COMMAND_ERROR_COMMAND = "Command";
    protected static final String COMMAND_ERROR_ARGUMENT = "Argument";
    protected static final String COMMAND_ERROR_ERROR = "Error";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; in draftSync, unsynced drafts totalling at least this
     * much make the user confirm before uploading, unless the draft sync state is 0.
     */
    public static final int SILENT_DRAFT_SYNC_LIMIT = 10 * 1024 * 1024; // 10 MB

    /**
     * Lazily created by getInstance; the send counter and listeners below therefore live as long
     * as the process and are shared by every caller.
     */
    private static RestMessagingController inst = null;
    /**
     * A copy-on-write set, so code iterating over the listeners sees a stable snapshot while
     * others add or remove listeners; getListeners hands out this live set itself.
     */
    private final Set<MessagingListener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Send attempts per outbox message, keyed by the message id as a string; sendPendingMessages
     * gives up on a message after five attempts, and the count is held only in memory, so it
     * starts over when the process does.
     */
    private final ConcurrentHashMap<String, AtomicInteger> sendCount = new ConcurrentHashMap<>();

    @Inject
    Tracker trackerHelper;

    /**
     * We need to ensure that the ComponentProvider is initialized
     * before we may use this instance.
     */
    protected RestMessagingController() {
        // Injection fills trackerHelper, so ComponentProvider's application component must exist
        // before the first getInstance call or construction fails.
        ComponentProvider.getApplicationComponent().inject(this);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two controllers with separate send
     * counters and listener sets.
     */
    public static synchronized RestMessagingController getInstance() {
        if (inst == null) {
            Timber.d("MessagingController getInstance() NEW START");
            inst = new RestMessagingController();
            Timber.d("MessagingController getInstance() NEW FINISH");
        }
        return inst;
    }

    @Override
    public void addListener(final MessagingListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(final MessagingListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public Set<MessagingListener> getListeners() {
        return mListeners;
    }

    @Override
    public void listFolders(final Account account, boolean refreshRemote)
            throws MessagingException {
        // A null or unavailable account is skipped quietly; callers get no exception in that case.
        if (account == null || !account.isAvailable()) {
            Timber.i("not listing folders of unavailable account");
            return;
        }
        Cursor folderCursor = null;
        try {
            folderCursor = MailProviderClient.getAllFolders(
                    account.getId());
            // The remote list is fetched when the caller asks for it or when there are no local
            // folders yet, shown by a null or empty cursor.
            if (refreshRemote || folderCursor == null || folderCursor.getCount() == 0) {
                refreshRemote(account);
            }
        } finally {
            // Closed in finally because refreshRemote may throw a MessagingException while the
            // cursor is still open.
            Io.closeQuietly(folderCursor);
        }
    }

    @Override
    public void refreshRemote(final Account account) throws MessagingException {
        // A null list means nothing is known from the server, and the local folders are then left
        // untouched rather than cleared.
        List<? extends Folder> remoteFolders = account.getRemoteStore().getPersonalNamespaces(false);
        if (remoteFolders != null) {
            RestUiController uiController = createUiController();
            uiController.listFolders(account, remoteFolders);
        }
    }

    /**
     * Grows the number of headers refreshFolder downloads for this folder by 25 and refreshes at
     * once; nothing happens if the folder row is not found.
     */
    @Override
    public void loadMoreMessages(Account account, String folderName) {
        long accountId = account.getId();
        int visibleLimit;

        Cursor folderCursor = MailProviderClient.getFolder(accountId, folderName);
        if (folderCursor != null) {
            try {
                if (folderCursor.moveToFirst()) {
                    long folderId = folderCursor.getLong(folderCursor.getColumnIndex("_id"));
                    visibleLimit = folderCursor.getInt(folderCursor.getColumnIndex("visible_limit"));
                    // A stored limit of 0 or less counts as 25, so such a folder goes to 50 after
                    // the first call, while a limit of 40 becomes 65.
                    if (visibleLimit <= 0) {
                        visibleLimit = 25;
                    }
                    MailProviderClient.setFolderVisibleLimit(
                            folderId,
                            visibleLimit + 25);
                    refreshFolder(account, folderName, null);
                }
            } finally {
                Io.closeQuietly(folderCursor);
            }
        }
    }

    /**
     * Arguments are just the folder name; processPendingRefreshFolder reads it back from index 0.
     */
    public void queueFolderRefresh(Account account, String folderName) {
        String[] arguments = new String[]{folderName};
        LocalStore.PendingCommand command = new LocalStore.PendingCommand(PENDING_COMMAND_REFRESH_FOLDER, arguments);
        queuePendingCommand(account, command);
    }

    /**
     * Processes a pending folder refresh command.
     *
     * @param command arguments = (String folderName)
     * @param account account reference
     */
    public void processPendingRefreshFolder(LocalStore.PendingCommand command, Account account) {
        String folderName = command.getArguments()[0];
        refreshFolder(account, folderName, null);
    }

    /**
     * Early returns (outbox, draft sync stopped, null or empty header response) still pass through
     * the finally block and record a successful last sync, but they never store a new etag.
     */
    @Override
    public void refreshFolder(final Account account, String folderName, final Folder providedRemoteFolder) {
        // Negative start value: if an exception comes before the real id is looked up, the finally
        // block sees folderId <= 0 and leaves every folder row alone.
        long folderId = -300;
        boolean errorInRefresh = false;
        try {
            List<NativeMessageAdResponse> nma = null;
            // Native message ads are loaded only for the inbox and only when enabled; otherwise
            // nma stays null and updateFolder gets no ads.
            if (account.getInboxFolderName().equals(folderName)) {
                if (ConfigHandler.isNMAEnabled()) {
                    nma = loadNMA(account);
                }
            }

            ConversionHelper conversionHelper = ConversionHelper.getInstance();
            long accountId = account.getId();
            folderId = conversionHelper.getFolderId(accountId, folderName);

            RESTFolder remoteFolder = (RESTFolder) account.getRemoteStore().getFolder(folderName);

            // The outbox is never synchronized with the server; refreshing it means sending
            // whatever is queued in it.
            if (account.getOutboxFolderName().equals(folderName)) {
                sendPendingMessages(account);
                return;
            }

            // draftSync returns false when the user must first confirm a large draft upload or
            // when draft sync is in state 4; the refresh then stops here.
            if (!draftSync(accountId, account, folderId, folderName)) {
                return;
            }

            Exception commandException = null;
            // A failing command queue must not block the header download, so the exception is kept
            // and only logged after the sync has finished.
            try {
                processPendingCommands(account);
            } catch (Exception e) {
                Timber.e(e, "Failure processing command, but allow message sync attempt");
                commandException = e;
            }

            int visibleLimit = MailProviderClient.getFolderVisibleLimit(
                    folderId);
            // The stored etag goes with the request, and the new one the folder receives is only
            // saved by updateETag at the very end, so an aborted refresh repeats the same request
            // next time.
            String etag = MailProviderClient.getFolderEtag(folderId);

            Map<String, RestMessageHeaderResponse> remoteMessages = null;
            RestMessagesHeadersListResponse remoteMessageHeaders = new DownloadMessagesHeadersSyncCommand(
                    account.getUuid(), remoteFolder.getMailsUri(),
                    visibleLimit, etag).run();
            if (remoteMessageHeaders != null) {
                remoteMessages = new HashMap<>();
                // The server's total is kept on the folder object and later passed to
                // updateFolderInfo along with the unread and flagged counts.
                remoteFolder.setRemoteMessageCount(remoteMessageHeaders.getTotalCount());
                for (RestMessageHeaderResponse header : remoteMessageHeaders.getMail()) {
                    // Keyed by mail URI, so a header listed twice by the server keeps only its
                    // last entry.
                    remoteMessages.put(header.getMailURI(), header);
                }
            }

            // A null response leaves local mails and the etag as they are. An empty list, in
            // contrast, removes every local mail of the folder, except drafts not yet on the
            // server: decideOnMessages below keeps those.
            if (remoteMessages == null) {
                // Local mails and the etag stay as they are.
                return;
            }
            // An empty list in the drafts folder still goes through decideOnMessages, which keeps
            // drafts that have not reached the server yet.
            if (remoteMessages.size() == 0 && !folderName.equals(account.getDraftsFolderName())) {
                MailProviderClient.removeAllMailsForFolder(
                        folderId);

                return;
            }
            List<Long> decidedToDelete = new ArrayList<>();
            List<RestMessageHeaderResponse> decidedToUpdate = new ArrayList<>();
            List<RestMessageHeaderResponse> decidedToAdd = new ArrayList<>();
            RestUiController uiController = createUiController();
            // decideOnMessages fills the three lists by comparing the remote headers with local
            // mails; updateFolder then applies them together with any ads.
            uiController.decideOnMessages(remoteMessages, accountId, folderId, decidedToDelete, decidedToUpdate, decidedToAdd);
            uiController.updateFolder(account, folderId, decidedToDelete, decidedToUpdate, decidedToAdd, nma);
            uiController.updateFolderInfo(folderId, remoteFolder.getUnreadMessageCount(),
                    remoteFolder.getFlaggedMessageCount(), remoteFolder.getRemoteMessageCount());

            // Runs after updateFolder, so newly added mails are already local and can get their
            // text body and preview.
            downloadMessagesTextBody(accountId, folderId, remoteFolder);

            NotificationHelper notificationHelper = new NotificationHelper();
            if (notificationHelper.isNotificationUpdateNecessary(account)) {
                notificationHelper.showNotificationAboutNewMails(MailApplication.app, account);
            }

            if (commandException != null) {
                Timber.e("Root cause failure in " + account.getDescription() + ":" + folderName + " was '" + getRootCauseMessage(commandException) + "'");
            }
            // Saved last, so the etag only advances once all local updates above have succeeded.
            updateETag(folderId, remoteFolder);
        } catch (Exception e) {
            errorInRefresh = true;
            try {
                Timber.wtf(e, "synchronizeMailbox");

                // Message and cause are concatenated, so a message "x" with no cause gives
                // "xnull"; isDeviceFullException only searches for a substring in it.
                String errorMessage = e.getMessage() + e.getCause();
                if (isDeviceFullException(e, errorMessage)) {
                    MailUtils.handleOutOfStorageException();
                }
            } catch (Exception ee) {
                Timber.e(ee, "Could not set last checked on folder " + account.getDescription() + ":" + folderName);
            }
        } finally {
            if (folderId > 0) {
                MailProviderClient.updateFolderCurrentlyRefreshing(
                        folderId, false);
                // A failed refresh clears the refreshing flag but keeps the previous last-sync
                // time.
                if (!errorInRefresh) {
                    MailProviderClient.updateFolderLastSync(
                            folderId, System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Stores the etag that the RESTFolder got during the header download as the folder's etag for
     * the next refresh.
     */
    protected void updateETag(long folderId, RESTFolder f) throws MessagingException {
        String tempEtag = f.getTempETag();
        MailProviderClient.setFolderEtag(folderId, tempEtag);
    }

    /**
     * Refreshes the folder list through the REST manager, then reports true only when the folder's
     * stored etag equals the manager's last folder-quotas etag; a failure of the list request is
     * logged and the comparison is still made.
     */
    protected boolean matchingEtags(Account account, long folderId)
            throws MessagingException, IOException, JSONException {
        RESTStore restStoreLocal = (RESTStore) account.getRemoteStore();
        final RESTManager restManager = restStoreLocal.getRESTManager();
        if (restManager != null) {
            try {
                restManager.getListOfFolders(restStoreLocal);
            } catch (Exception ex) {
                Timber.e(ex, "There was an exception while matching Etags");
            }
            String etag = MailProviderClient.getFolderEtag(
                    folderId);
            if (etag != null) {
                if (etag.equals(restManager.getLastFolderQuotasETag())) {
                    Timber.e("ETag Match Aborting other calls, everything up2date");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether refreshFolder may go on. States 4 and 2 return at once; any other state runs
     * the migration, but only when this folder is of the drafts type. Uploads are queued, not run,
     * here; processPendingCommands in refreshFolder runs them right after.
     */
    protected boolean draftSync(long accountID, Account account, long folderID, String folderName) throws MessagingException {

        int draftSyncState = DraftSyncHelper.getDraftSyncState(account);
        Cursor folder = null;
        if (draftSyncState == 4) {
            return false;
        } else if (draftSyncState == 2) {
            return true;
        }
        try {
            folder = MailProviderClient.getFolder(folderID);
            // With no folder row the migration is skipped and the state is kept, so it is retried
            // on a later refresh.
            if (folder == null) {
                return true;
            }
            boolean isDraftsFolder = false;
            if (folder.moveToFirst()) {
                isDraftsFolder = folder.getInt(folder.getColumnIndex("type")) == FolderHelper.FOLDER_TYPE_DRAFTS;
            }
            // Other folders pass straight through without changing the state; the migration waits
            // until the drafts folder is refreshed.
            if (!isDraftsFolder) {
                return true;
            }
            Preferences preferences = Preferences.getPreferences(MailApplication.app);

            // In states 0, -1 and 1 the account quota is refreshed from the server first; a
            // failure only logs and the quota already stored is used below.
            if (draftSyncState == 0
                    || draftSyncState == -1
                    || draftSyncState == 1) {
                try {
                    final JSONObject quotas = ((RESTStore) account.getRemoteStore()).getRESTManagerAndLoginIfNecessary().requestMailaccountQuotas();
                    if (quotas != null) {
                        account.setMailQuota(preferences, new MailAccountQuota(quotas));
                    }
                } catch (JSONException | IOException | MessagingException e) {
                    Timber.e(e, "Failed to update quotas");
                }
            }
            Timber.v("Migrating local drafts of REST account to draft sync!");
            long messageSizes = 0;
            Cursor mails = MailProviderClient.getAllMails(
                    folderID, true, false, null);
            try {
                if (mails == null) {
                    return true;
                }

                // First pass: total the size of every draft that is not SYNCED; in state -1 each
                // draft is also marked UNSYNCED in the database.
                while (mails.moveToNext()) {
                    if (draftSyncState == -1) {
                        // mark mail as unsynced
                        MailProviderClient.updateMailSyncState(
                                mails.getLong(mails.getColumnIndex("_id")), LocalStore.SyncState.UNSYNCED.ordinal());
                    }
                    int syncState = mails.getInt(mails.getColumnIndex("sync_status"));
                    // The stored integer is an ordinal of SyncState, so the order of that enum's
                    // values must not change.
                    LocalStore.SyncState state = LocalStore.SyncState.values()[syncState];
                    if (state != LocalStore.SyncState.SYNCED) {
                        messageSizes += getMailSize(mails);
                    }
                }

                MailAccountQuota mailQuota =
                        account.getMailaccountQuota(preferences);
                // Example: 5 MB of unsynced drafts with 100 MB free goes on; 12 MB in state 1 asks
                // the user first, while 12 MB in state 0 is uploaded without asking.
                if (mailQuota.getFreeSpace() > messageSizes) {
                    if (messageSizes >= SILENT_DRAFT_SYNC_LIMIT && draftSyncState != 0) {
                        trackerHelper.callTracker(TrackerSection.DRAFT_SYNC_DRAFT_SYNC_SHOW_MBCONFIRMATION_DIALOG);
                        EventBus.getDefault().post(new RequestSyncConfirmEvent(messageSizes, account, folderName));
                        // State is not set to 2 on this path, so the confirmation is requested
                        // again on each refresh of the drafts folder until it is resolved.
                        return false;
                    }

                    //iterate over all messages again and queue syncs
                    mails.moveToFirst();
                    // moveToFirst then moveToPrevious puts the cursor before the first row, so the
                    // loop below visits every row again, the first one included.
                    mails.moveToPrevious();
                    while (mails.moveToNext()) {
                        int syncState = mails.getInt(mails.getColumnIndex("sync_status"));
                        LocalStore.SyncState state = LocalStore.SyncState.values()[syncState];
                        if (state != LocalStore.SyncState.SYNCED) {
                            //here also check if message size < maxMsgSize
                            long messageSize = getMailSize(mails);
                            if (messageSize < mailQuota.getMaxMailSizeBytes()) {
                                Timber.d("The message is small enough to upload queue draft upload");
                                //upload draft
                                queueDraftUploadCommand(account, mails.getLong(mails.getColumnIndex("_id")));
                            } else {
                                trackerHelper.callTracker(TrackerSection.DRAFT_SYNC_ATTACHMENT_TOO_BIG);
                                MailProviderClient.updateMailSyncState(
                                        mails.getLong(mails.getColumnIndex("_id")), LocalStore.SyncState.MESSAGE_TOO_BIG.ordinal());
                            }
                        }
                    }

                } else {
                    // Over quota nothing is uploaded; the event lets the user know, and the state
                    // is still set to 2 below, so this check is not repeated.
                    trackerHelper.callTracker(TrackerSection.DRAFT_SYNC_ABORTED_OVER_QUOTA);
                    EventBus.getDefault().post(new DraftsAreOverLimitEvent(account));
                }
                if (draftSyncState != 4) {
                    // State 2 makes later calls return true at once, so the migration runs once
                    // unless the state is changed elsewhere.
                    DraftSyncHelper.setDraftSyncState(account, 2);
                }
            } finally {
                Io.closeQuietly(mails);
            }
        } finally {
            Io.closeQuietly(folder);
        }
        return true;
    }

    /**
     * Estimates a mail's size in bytes: body file length, signature and quoted body bytes in the
     * platform's default charset, a fixed 300 for headers, and the stored size of each attachment.
     * Example: a 2,000-byte body file, a 100-byte signature, an empty quote and one 50,000-byte
     * attachment give 52,400.
     */
    private long getMailSize(Cursor mails) {
        long mailSize = 0;
        final String mailBodyUriString = mails.getString(mails.getColumnIndex("body"));
        // An empty body string or a body file that is missing or not a regular file adds nothing.
        if (!TextUtils.isEmpty(mailBodyUriString)) {
            final Uri uri = BodyFileHelper.getUriFromString(mailBodyUriString);
            if (uri != null) {
                final File f = BodyFileHelper.getFileFromFileUri(uri);
                if (f != null && f.exists() && f.isFile()) {
                    final long fileLength = f.length();
                    mailSize += fileLength;
                }
            }
        }
        long bytesSignature = mails.getString(mails.getColumnIndex("signature")).getBytes().length;
        long bytesQuotedBody = mails.getString(mails.getColumnIndex("quotedBody")).getBytes().length;
        // fixed estimate for the header size
        mailSize += bytesSignature + bytesQuotedBody + 300;
        Cursor attachment = null;
        try {
            attachment = MailProviderClient.getAllAttachments(
                    mails.getLong(mails.getColumnIndex("_id")));
            if (attachment != null) {
                while (attachment.moveToNext()) {
                    long fileLength = attachment.getLong(attachment.getColumnIndex("size"));
                    mailSize += fileLength;
                }
            }
        } finally {
            Io.closeQuietly(attachment);
        }
        return mailSize;
    }

    /**
     * Returns the downloaded ads, or null when the user is ad free or the download fails. For
     * ad-free users all ad mails and the ad database are wiped, so earlier ads disappear from the
     * inbox.
     */
    protected List<NativeMessageAdResponse> loadNMA(Account account) {
        try {
            if (!AdController.isAdfree(MailApplication.app)) {
                UpdateNmaCommand updateNmaCommand = new UpdateNmaCommand(account, MailApplication.app.getString(R.string.ad_flavor));
                Timber.d("NMA was downloaded");
                return updateNmaCommand.run();
            } else {
                MailProviderClient.removeAllNMAMail();
                NativeMessageAdsDatabase db = NativeMessageAdsDatabase.getInstance(MailApplication.app);
                db.deleteAllMessages();
                Timber.d("No NMA allowed, All NMA was removed");
            }
        } catch (Exception e) {
            Timber.wtf(e, "Exception while executing command");
        }
        return null;
    }

    /**
     * True for a SQLiteFullException whose cause and message match MailUtils' out-of-storage
     * check, or for any SQLiteException whose combined text contains the given commit failure;
     * refreshFolder then lets MailUtils handle the out-of-storage case.
     */
    protected boolean isDeviceFullException(Exception e, String errorMessage) {
        return ((e instanceof SQLiteFullException && MailUtils.isOutOfStorageException(e.getCause() + e.getMessage()))
                                                || (e instanceof SQLiteException && errorMessage.contains("cannot commit - no transaction is active (code 1)")));
    }

    private void closeFolder(Folder f) {
        if (f != null) {
            f.close();
        }
    }

    /**
     * Fills in the text body and preview of every mail in the folder that has none yet. Each mail
     * has its own try block, so one failed download is logged and the rest are still fetched; that
     * mail is picked up again next refresh.
     */
    private void downloadMessagesTextBody(long accountId, long folderId, RESTFolder remoteFolder) throws MessagingException {
        Cursor mailsWithoutBody = null;

        try {
            mailsWithoutBody = MailProviderClient.getAllMessagesWithoutTextBody(accountId, folderId);
            if (mailsWithoutBody == null) {
                return;
            }

            int count = mailsWithoutBody.getCount();
            if (count > 0) {
                RESTRequestHelper helper = createRequestHelper(remoteFolder.getManager());

                while (mailsWithoutBody.moveToNext()) {
                    try {
                        String bodyUrl = mailsWithoutBody.getString(mailsWithoutBody.getColumnIndex("mailBodyURI"));
                        long id = mailsWithoutBody.getLong(mailsWithoutBody.getColumnIndex("_id"));
                        String pgpType = mailsWithoutBody.getString(mailsWithoutBody.getColumnIndex("pgpType"));

                        // PGP mails are not downloaded; a fixed localized placeholder is stored as
                        // body and preview.
                        final boolean isPgpMail = pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime"));

                        String body;
                        if (!isPgpMail) {
                            body = helper.downloadTextBody(bodyUrl);
                        } else {
                            body = MailApplication.app.getString(R.string.encrypted_message_preview);
                        }
                        // Preview is the first 300 characters: a 1,200-character body gives
                        // characters 0 to 299, a 120-character one is used whole.
                        String preview = body.length() <= 300 ? body : body.substring(0, 300);

                        MailProviderClient.updateMailTextBody(id, body,
                                preview, 2);
                    } catch (Exception e) {
                        Timber.e(e, "failed to load preview");
                    }
                }
            }
        } finally {
            Io.closeQuietly(mailsWithoutBody);
        }
    }

    /**
     * Finds the innermost cause of an exception.
     *
     * @param t the exception
     * @return message of the root cause if it is a MessagingException, otherwise its string form
     */
    private String getRootCauseMessage(Throwable t) {
        // Walks getCause until it returns null; for A caused by B caused by C the result describes
        // C, and an exception without a cause describes itself.
        Throwable rootCause = t;
        Throwable nextCause = rootCause;
        do {
            nextCause = rootCause.getCause();
            if (nextCause != null) {
                rootCause = nextCause;
            }
        } while (nextCause != null);

        return rootCause instanceof MessagingException
                ? rootCause.getMessage()
                : rootCause.toString();
    }

    /**
     * Add a command to the queue.
     *
     * @param account account reference
     * @param command command to add to the queue
     */
    protected void queuePendingCommand(Account account, LocalStore.PendingCommand command) {
        // Errors are only logged, so callers that trigger processing afterwards still do so even
        // when the command could not be stored.
        Timber.d("queuePendingCommand " + command.getCommand());
        try {
            LocalStore localStore = account.getLocalStore();
            localStore.addPendingCommand(command);
        } catch (Exception e) {
            Timber.e(e, "Critical error detected in queuePendingCommand");
        }
    }

    /**
     * Process and remove all pending commands for this account.
     *
     * @param account account reference
     * @throws MessagingException for network issues.
     */
    @Override
    public void processPendingCommands(Account account) throws MessagingException {
        // Commands are read once and run in list order. A MessagingException that is not permanent
        // stops the run and leaves that command and all later ones queued for the next call; a
        // permanent one or any RuntimeException removes the command and moves on.
        Timber.d(" processPendingCommands " + account.getUuid());
        LocalStore localStore = account.getLocalStore();
        // Only tracked when a network connection exists and the oldest queued command is more than
        // a day old.
        trackPossibleQueueStuck(account, localStore);
        List<LocalStore.PendingCommand> commands = localStore.getPendingCommands();
        Timber.d(" processPendingCommands commands " + commands.size());
        if (commands.size() != 0) {

            for (LocalStore.PendingCommand command : commands) {
                Timber.d("Processing pending command '" + command + "'");
                Timber.d("Pending commands open: " + localStore.getPendingCommands());
                try {
                    switch (command.getCommand()) {
                        case PENDING_COMMAND_DRAFTUPLOAD:
                            processPendingDraftUpload(command, account);
                            break;
                        case PENDING_COMMAND_SET_FLAG_BULK:
                            processPendingSetFlag(command, account);
                            break;
                        case PENDING_COMMAND_MOVE_BULK:
                            processPendingMove(command, account);
                            break;
                        case PENDING_COMMAND_EMPTY_FOLDER:
                            processPendingEmptyFolder(command);
                            break;
                        case PENDING_COMMAND_REFRESH_FOLDER:
                            // The refresh command is taken off the queue before it runs, because
                            // processPendingRefreshFolder calls refreshFolder, which processes
                            // this same queue again.
                            localStore.removePendingCommand(command);
                            processPendingRefreshFolder(command, account);
                            break;
                    }
                    // Reached after any case, including a command string that matched none of
                    // them.
                    localStore.removePendingCommand(command);
                    Timber.d("Done processing pending command '" + command + "'");
                } catch (MessagingException me) {
                    if (!me.isPermanentFailure()) {
                        Timber.e("Failure of command '" + command + "' was not permanent, keeping in queue, aborting process…");
                        throw me;

                    } else {
                        Timber.e("Failure of command '" + command + "' was permanent, removing command from queue");
                        localStore.removePendingCommand(command);
                    }
                } catch (RuntimeException rex) {
                    Timber.e(rex, "Some un-resolvable issue occured " + command + " <- was permanent, removing item from queue…");
                    localStore.removePendingCommand(command);
                    try {
                        trackQueueStuckRemoveCommandOnRuntimeException(account, rex);
                    } catch (UnsupportedEncodingException uee) {
                        Timber.e(uee, "Unsupported encoding, dropping pixels.");
                    }
                }
            }
        }
    }


    /**
     * Sends the URL-encoded toString of the exception's cause to the tracker, or "unknown" when
     * there is no cause.
     */
    protected void trackQueueStuckRemoveCommandOnRuntimeException(Account account, RuntimeException rex) throws UnsupportedEncodingException {
        trackerHelper.callTracker(TrackerSection.QUEUE_STUCK_RUNTIME_EXCEPTION, "LABEL_EXCEPTION_TYPE=" + (rex.getCause() != null ? URLEncoder.encode(rex.getCause().toString(), "utf-8") : "unknown"));
    }

    protected void trackPossibleQueueStuck(Account account, LocalStore localStore) {
        if (NetworkUtils.hasActiveNetworkConnection(MailApplication.app) && localStore != null) {
            long time = localStore.getOldestCommandAge();
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
            if (time > (1000 * 60 * 60 * 24)) {
                trackerHelper.callTracker(TrackerSection.QUEUE_STUCK);
            }
        }
    }

    /**
     * Uploads one local draft whose id is argument 0 and records the result in its sync state.
     * Every MessagingException is caught here and turned into a sync state, so this command never
     * stays in the queue after a failure.
     */
    protected void processPendingDraftUpload(LocalStore.PendingCommand command, Account account) throws MessagingException {
        long messageId = Long.parseLong(command.getArguments()[0]);
        Cursor message = null;

        try {
            message = MailProviderClient.getMail(messageId, null);
            // A draft deleted since the command was queued is skipped, and the command is then
            // removed as done.
            if (message != null && message.moveToFirst()) {
                MailAccountQuota mailQuota = account.getMailaccountQuota(Preferences.getPreferences(MailApplication.app));
                long messageSize = getMailSize(message);
                // In state 0 the size limit is not checked here and the server decides.
                if (messageSize >= mailQuota.getMaxMailSizeBytes() && DraftSyncHelper.getDraftSyncState(account) != 0) {
                    trackerHelper.callTracker(TrackerSection.DRAFT_SYNC_ATTACHMENT_TOO_BIG);
                    MailProviderClient.updateMailSyncState(
                            message.getLong(message.getColumnIndex("_id")), LocalStore.SyncState.MESSAGE_TOO_BIG.ordinal());
                    return;
                }
                final RESTTransport transport = (RESTTransport) getTransport(account);
                transport.uploadDraft(message);
                MailProviderClient.updateMailSyncState(
                        messageId, LocalStore.SyncState.SYNCED.ordinal());
            }
        } catch (QuotaExceededException qee) {
            Timber.e(qee, "processPendingDraftUpload failed because of quota.");
            trackerHelper.callTracker(TrackerSection.DRAFT_SYNC_EXCEPTION_ON_DRAFT_SYNC_QUOTA);
            MailProviderClient.updateMailSyncState(
                    messageId, LocalStore.SyncState.MESSAGE_TOO_BIG.ordinal());
        } catch (CachedFilesMissingException cfme) {
            Timber.e(cfme, "processPendingDraftUpload failed because of CachedFilesMissingException.");
            MailProviderClient.updateMailSyncState(
                    messageId, LocalStore.SyncState.ATTACHMENTS_LOST.ordinal());
        } catch (MessagingException me) {
            Timber.e(me, "processPendingDraftUpload failed because of an error.");
            trackerHelper.callTracker(TrackerSection.DRAFT_SYNC_EXCEPTIONON_DRAFT_SYNC_OTHER_ERROR);
            MailProviderClient.updateMailSyncState(
                    messageId, LocalStore.SyncState.GENERIC_ERROR.ordinal());
        } finally {
            Io.closeQuietly(message);
        }
    }

    /**
     * Arguments are laid out as [source folder, destination folder, uid...]; processPendingMove
     * reads them in that order.
     */
    private void queueMove(Account account, String srcFolder, String destFolder, String[] uids) {

        String[] arguments = new String[uids.length + 2];
        arguments[0] = srcFolder;
        arguments[1] = destFolder;
        System.arraycopy(uids, 0, arguments, 2, uids.length);

        LocalStore.PendingCommand command = new LocalStore.PendingCommand(PENDING_COMMAND_MOVE_BULK, arguments);
        queuePendingCommand(account, command);
    }

    /**
     * Processes a pending move message command.
     */
    private void processPendingMove(LocalStore.PendingCommand command, Account account) throws MessagingException {
        Folder remoteSrcFolder = null;
        Folder remoteDestFolder = null;

        List<String> messageUids = new ArrayList<>();

        try {
            String srcFolder = command.getArguments()[0];
            String destFolder = command.getArguments()[1];
            Store remoteStore = account.getRemoteStore();

            remoteSrcFolder = remoteStore.getFolder(srcFolder);

            for (int i = 2; i < command.getArguments().length; i++) {
                String uid = command.getArguments()[i];
                // Uids with the K9LOCAL: prefix are skipped; only the other uids are sent to the
                // server.
                if (!uid.startsWith("K9LOCAL:")) {
                    messageUids.add(uid);
                }
            }

            // A missing source folder is a permanent failure, so processPendingCommands drops the
            // command instead of retrying it forever.
            if (!remoteSrcFolder.exists()) {
                throw new MessagingException("processingPendingMove: remoteFolder " + srcFolder + " does not exist", true);
            }
            remoteSrcFolder.open(Folder.OpenMode.READ_WRITE);

            // Moving to the trash folder is done as a server-side delete; any other destination is
            // a real move.
            if(destFolder.equals(account.getTrashFolderName())) {
                ((RESTFolder) remoteSrcFolder).delete(messageUids.toArray(new String[messageUids.size()]));
            } else {
                remoteDestFolder = remoteStore.getFolder(destFolder);
                ((RESTFolder) remoteSrcFolder).moveMessages(messageUids.toArray(new String[messageUids.size()]), remoteDestFolder);
            }

            // After the server change, the folder list and the source folder are refreshed through
            // the service so local counts and contents follow.
            ServiceCommandFactory.listFolders(account.getUuid(), true, false);
            ServiceCommandFactory.refresh(account.getUuid(), remoteSrcFolder.getName());
        } catch (MessagingException me) {
            // A BAD Command Argument Error reply is made permanent so the command is dropped; any
            // other failure keeps its own permanence.
            if (isBadArgumentException(account, me)) {
                me.setPermanentFailure(true);
            }
            Timber.e(me, "QUEUE Error: " + command.toString());
            throw me;
        } finally {
            closeFolder(remoteSrcFolder);
            closeFolder(remoteDestFolder);
        }
    }

    /**
     * Arguments are laid out as [new state as "true"/"false", flag name, uid...];
     * processPendingSetFlag parses them back with Boolean.parseBoolean and Flag.valueOf.
     */
    private void queueSetFlag(Account account, String newState, String flag, String[] uids) {

        String[] arguments = new String[uids.length + 2];
        arguments[0] = newState;
        arguments[1] = flag;
        System.arraycopy(uids, 0, arguments, 2, uids.length);

        LocalStore.PendingCommand command = new LocalStore.PendingCommand(PENDING_COMMAND_SET_FLAG_BULK, arguments);
        queuePendingCommand(account, command);
    }

    private void processPendingSetFlag(LocalStore.PendingCommand command, Account account) throws MessagingException {
        boolean newState = Boolean.parseBoolean(command.getArguments()[0]);
        Flag flag = Flag.valueOf(command.getArguments()[1]);
        RESTStore restStore = (RESTStore) account.getRemoteStore();

        // Getting the helper logs in when needed, before the try block, so a login failure reaches
        // processPendingCommands without the bad-argument check.
        RESTRequestHelper helper = createRequestHelper(restStore.getRESTManagerAndLoginIfNecessary());

        try {
            String[] allUris = new String[command.getArguments().length - 2];
            for (int i = 2; i < command.getArguments().length; i++) {
                String uid = command.getArguments()[i];
                // A K9LOCAL: uid leaves its slot in allUris null.
                if (!uid.startsWith("K9LOCAL:")) {
                    allUris[i - 2] = uid;
                }
            }
            // The request is sent only when the array is not empty and its first slot holds a
            // server uid.
            if (allUris.length != 0 && allUris[0] != null) {
                helper.setFlags(allUris, new Flag[]{flag}, newState);
            }
        } catch (MessagingException me) {
            if (isBadArgumentException(account, me)) {
                me.setPermanentFailure(true);
            }
            Timber.e(me, "QUEUE Error: " + command.toString());
            throw me;
        }
    }

    /**
     * To make class testable
     */
    RESTRequestHelper createRequestHelper(RESTManager restManager) {
        return new RESTRequestHelper(restManager);
    }

    /**
     * To make class testable
     */
    RestUiController createUiController() {
        return new RestUiController(MailApplication.app);
    }

    /**
     * True only when the message contains all four words BAD, Command, Argument and Error; each
     * such match is also reported to the tracker.
     */
    protected boolean isBadArgumentException(Account account, MessagingException me) {
        boolean bad = me.getMessage() != null && me.getMessage().contains(COMMAND_ERROR_BAD)
                && me.getMessage().contains(COMMAND_ERROR_COMMAND)
                && me.getMessage().contains(COMMAND_ERROR_ARGUMENT)
                && me.getMessage().contains(COMMAND_ERROR_ERROR);
        if (bad) {
            trackerHelper.callTracker(TrackerSection.QUEUE_STUCK_FIXED);
        }
        return bad;
    }

    @Override
    public void setFlag(Account account, final long[] messageIds, final Flag flag, final boolean newState) {
        // Local ids are turned into uids first; ids without a matching mail row are left out of
        // the command.
        String[] uids = getMessageUrisByIds(messageIds);
        queueSetFlag(account, Boolean.toString(newState), flag.toString(), uids);
        ServiceCommandFactory.processPendingCommands(account.getUuid());
    }

    @Override
    public void downloadAttachment(Account account, AttachmentToView attachmentToView) throws MessagingException {
        // status 2 means the attachment has already been downloaded
        if (attachmentToView.status == 2 && isFileAvailable(attachmentToView)) {
            // The file is already on disk, so the events are posted right away without a network
            // request.
            EventBus.getDefault().post(new AttachmentActionEvent(attachmentToView));
            EventBus.getDefault().post(new AttachmentDownloadedEvent(attachmentToView.id, attachmentToView.mailId));


        } else {
            // Otherwise the attachment is fetched from the server through a helper that logs in
            // when needed.
            RESTStore restStore = (RESTStore) account.getRemoteStore();
            RESTAttachmentHelper helper = new RESTAttachmentHelper(restStore.getRESTManagerAndLoginIfNecessary());
            helper.downloadAttachment(attachmentToView);
        }
    }

    /**
     * True only when a local path is set and a file exists at it.
     */
    protected boolean isFileAvailable(AttachmentToView attachment) {
        return attachment.attachmentLocalPathUri != null && new File(attachment.attachmentLocalPathUri.getPath()).exists();
    }

    @Override
    public void sendMessage(Account account, long messageId) {
        // The message id is not used; the service is asked to send every message in the outbox.
        ServiceCommandFactory.sendPendingMessages(account.getUuid());
    }

    private void cancelNotification(int id) {
        NotificationManager notifMgr =
                (NotificationManager) MailApplication.app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.cancel(id);
    }

    /**
     * Tapping the notification opens the outbox, where the unsent message is waiting.
     */
    protected void notifySendTempFailed(Account account, Exception lastFailure) {
        notifySendFailed(account, lastFailure, account.getOutboxFolderName());
    }

    /**
     * Shows a notification about a failed send; tapping it opens the given folder.
     */
    private void notifySendFailed(final Account account, final Exception lastFailure, final String folder) {
        NotificationManager notifMgr =
                (NotificationManager) MailApplication.app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String title;
        // The title tells a quota failure apart from any other send failure.
        if (lastFailure instanceof QuotaExceededException) {
            title = MailApplication.app.getString(R.string.send_failure_quota);
        } else {
            title = MailApplication.app.getString(R.string.send_failure_subject);
        }
        NotificationHelper notificationHelper = new NotificationHelper();
        NotificationCompat.Builder builder = notificationHelper.configureNotificationBuilder(null, null, Color.RED, true);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setContentTitle(title);
        Intent i = IntentBuilder.createIntentOpenFromIntentOrWidget(MailApplication.app, account, folder, -1L);
        PendingIntent pi = PendingIntent.getActivity(MailApplication.app, 0, i, 0);
        String errMess = lastFailure.getMessage();
        // The text depends on the failure type: permanent or temporary MessagingException,
        // IOException, SecurityException; any other type shows its own message.
        if (lastFailure instanceof MessagingException) {
            MessagingException me = (MessagingException) lastFailure;
            if (me.isPermanentFailure()) {
                errMess = MailApplication.app.getString(R.string.message_sent_failed_permanently);
            } else {
                errMess = MailApplication.app.getString(R.string.message_sent_failed);
            }
        } else if (lastFailure instanceof IOException) {
            errMess = MailApplication.app.getString(R.string.message_defered_sent);
        } else if (lastFailure instanceof SecurityException) {
            errMess = getSecurityExceptionErrorMessage();
        }
        builder.setContentText(errMess);
        builder.setTicker(errMess);
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(errMess));
        // One notification id per account, for example -1503 for account number 3;
        // cancelNotification uses the same id when sending succeeds, and a new failure replaces
        // the previous one.
        notifMgr.notify(-1500 - account.getAccountNumber(), builder.build());
    }

    protected String getSecurityExceptionErrorMessage() {
        return MailApplication.app.getString(R.string.message_sent_failed_permanently_security_exception);
    }

    @Override
    public synchronized void sendPendingMessages(Account account) {
        final int MAX_SEND_ATTEMPTS = 5;
        Cursor accountC = null;
        Cursor outbox = null;
        Cursor messages = null;
        try {
            accountC = MailProviderClient.getAccount(
                    account.getUuid());
            if (accountC != null && accountC.moveToFirst()) {
                long accountId = accountC.getLong(accountC.getColumnIndex("_id"));
                outbox = MailProviderClient.getFolder(accountId, FolderHelper.FOLDER_TYPE_OUTBOX);
                if (outbox != null && outbox.moveToFirst()) {
                    long outboxId = outbox.getLong(outbox.getColumnIndex("_id"));
                    messages = MailProviderClient.getAllMails(outboxId, true, true, null);
                    if (messages != null) {
                        // An empty outbox returns without posting the completed event and without
                        // cancelling an earlier failure notification.
                        if (messages.getCount() == 0) {
                            return;
                        }
                        while (messages.moveToNext()) {
                            long msgId = messages.getLong(messages.getColumnIndex("_id"));
                            AtomicInteger count = new AtomicInteger(0);
                            AtomicInteger oldCount = sendCount.putIfAbsent(String.valueOf(msgId), count);
                            if (oldCount != null) {
                                count = oldCount;
                            }
                            // The sixth attempt on the same message throws; the catch below shows
                            // a failure notification with its subject instead of trying to send
                            // it.
                            if (count.incrementAndGet() > MAX_SEND_ATTEMPTS) {
                                throw new SendTempFailedException("Send count for messageId " + msgId + " can't be delivered after " + MAX_SEND_ATTEMPTS + " attempts. Giving up until the user restarts the device", messages.getString(messages.getColumnIndex("subject")));
                            }
                            try {
                                long id = messages.getLong(messages.getColumnIndex("_id"));
                                final RESTTransport transport = (RESTTransport) getTransport(account);
                                transport.sendMessage(messages);
                                // Local attachment copies are deleted before the mail row, because
                                // the rows that point to them are read from that mail.
                                deleteLocalAttachmentFile(id);
                                MailProviderClient.removeMail(id);
                            } catch (MessagingException e) {
                                // A permanent failure moves the message back to drafts so it
                                // leaves the outbox and is not retried.
                                if (e.isPermanentFailure()) {
                                    Cursor drafts = null;
                                    try {
                                        drafts = MailProviderClient.getFolder(accountId, FolderHelper.FOLDER_TYPE_DRAFTS);
                                        if (drafts != null) {
                                            if (drafts.moveToFirst()) {
                                                long folderId = drafts.getLong(drafts.getColumnIndex("_id"));
                                                MailProviderClient.moveMessage(accountId, msgId, folderId);
                                            }
                                        }
                                    } finally {
                                        Io.closeQuietly(drafts);
                                    }
                                    if (e instanceof QuotaExceededException) {
                                        MailProviderClient.updateMailSyncState(msgId, LocalStore.SyncState.MESSAGE_TOO_BIG.ordinal());
                                    } else if (e instanceof CachedFilesMissingException) {
                                        // With cached files missing, the attachment rows and the
                                        // attachment flag are removed so the draft can be edited
                                        // again without them.
                                        MailProviderClient.removeAllAttachments(msgId);
                                        MailProviderClient.updateAttachmentFlag(msgId, false);
                                        MailProviderClient.updateMailSyncState(msgId, LocalStore.SyncState.ATTACHMENTS_LOST.ordinal());
                                    }
                                    notifySendTempFailed(account, e);
                                } else if ((e.getMessage() != null && e.getMessage().equals("login failed"))
                                    || e.getCause() instanceof SmartDriveException) {
                                    // A failed login or a SmartDrive cause resets the attempt
                                    // count, so these failures never use up the five attempts.
                                    count.set(0);
                                    notifySendTempFailed(account, e);
                                }
                                Timber.e(e, "Failed to send message");
                                // Rethrown to stop the loop; the general catch below posts a
                                // MessageSentFailedEvent.
                                throw e;
                            }
                        }
                    }
                }
            }
            // Also posted when the account or its outbox row cannot be found, as nothing was left
            // to send.
            EventBus.getDefault().postSticky(new MessageSentCompletedEvent(account));

            cancelNotification(-1500 - account.getAccountNumber());
        } catch (UnavailableStorageException e) {
            Timber.i(e, "Failed to send pending messages because storage is not available - trying again later.");
            // Rethrown as UnavailableAccountException so callers can try again once storage is
            // back.
            throw new UnavailableAccountException(e);
        } catch (SendTempFailedException e) {
            Timber.e(e, "Sending failed");
            notifySendTempFailed(account, new MessagingException(e.getSubject()));
        } catch (Exception e) {
            Timber.e(e, "Sending failed");
            EventBus.getDefault().postSticky(new MessageSentFailedEvent(account, e.getMessage()));
        } finally {
            Io.closeQuietly(accountC);
            Io.closeQuietly(outbox);
            Io.closeQuietly(messages);
        }
    }

    /**
     * Deletes local copies of a message's attachments, but only files inside the app's private
     * attachments directory. The parent directory is deleted too; File.delete removes a directory
     * only when it is empty.
     */
    protected void deleteLocalAttachmentFile(long messageId) {
        Cursor attachmentCur = null;
        try {
            attachmentCur = MailProviderClient.getAllAttachments(messageId);
            if (attachmentCur != null) {
                while (attachmentCur.moveToNext()) {
                    final Uri uri = Uri.parse(attachmentCur.getString(attachmentCur.getColumnIndex("attachment_uri")));
                    if (uri != null && uri.getPath() != null) {
                        if (uri.getPath().startsWith(MailApplication.app.getDir("attachments", Context.MODE_PRIVATE).toString())) {
                            File f = new File(uri.getPath());
                            File dir = f.getParentFile();
                            f.delete();
                            dir.delete();
                        }
                    }
                }
            }
        } finally {
            Io.closeQuietly(attachmentCur);
        }
    }

    /**
     * Get the transport for this account - made a method to make it testable.
     *
     * @param account account reference
     * @return Transport for the specified account.
     * @throws MessagingException if the transport cannot be created
     */
    protected Transport getTransport(Account account) throws MessagingException {
        return Transport.getInstance(account);
    }

    /**
     * Queues a move of the given messages on the server and moves them locally to the destination folder.
     *
     * @param srcFolder   Source folder
     * @param uids        UIDs of the messages to be moved
     * @param destFolder  Dest folder where to move it to
     */
    @Override
    public void moveMessages(final Account account, final String srcFolder, final String[] uids, final String destFolder) {
        // With no uids nothing is queued or moved.
        if (uids.length > 0) {
            Timber.i("moveMessages: source folder = " + srcFolder
                    + ", " + uids.length + " messages"
                    + ", " + ", destination folder = " + destFolder);
            // The server move is queued and triggered first; the local move right after makes the
            // change visible without waiting for the server.
            queueMove(account, srcFolder, destFolder, uids);
            ServiceCommandFactory.processPendingCommands(account.getUuid());

            ConversionHelper conversionHelper = ConversionHelper.getInstance();
            long accountId = account.getId();
            long destFolderId = conversionHelper.getFolderId(
                    accountId, destFolder);

            // Local moves go by uid into the destination folder's id, looked up from its name.
            MailProviderClient.moveMessages(
                    accountId, uids, destFolderId);
        }
    }

    /**
     * Deletes a draft message.
     */
    @Override
    public void deleteDraft(final Account account, String uid) {
        deleteMessages(account, account.getDraftsFolderName(), new String[]{uid});
    }


    @Override
    public void deleteMessages(final Account account, final String folder, final String[] uids) {

        ConversionHelper conversionHelper = ConversionHelper.getInstance();
        long accountId = account.getId();

        // Outbox messages exist only locally, so they are removed from the database and no server
        // command is queued.
        if (account.getOutboxFolderName().equals(folder)) {
            long outboxId = conversionHelper.getFolderId(accountId, folder);
            for (String uid : uids) {
                long messageId = ConversionHelper.getInstance().getMailId(uid, accountId, outboxId);
                MailProviderClient.removeMail(messageId);
            }
        } else if (account.getDeletePolicy() == Account.DELETE_POLICY_ON_DELETE) {
            // The queued move to trash is carried out on the server as a delete by
            // processPendingMove.
            queueMove(account, folder, account.getTrashFolderName(), uids);
            ServiceCommandFactory.processPendingCommands(account.getUuid());

            // Mails already in trash or spam stay where they are locally; only the server delete
            // is queued.
            if (!(folder.equals(account.getTrashFolderName()) || folder.equals(account.getSpamFolderName()))) {
                long trashId = conversionHelper.getFolderId(accountId, account.getTrashFolderName());
                MailProviderClient.moveMessages(
                        accountId, uids, trashId);
            }
        } else {
            // With any other delete policy nothing changes, neither locally nor on the server.
            Timber.d("Delete policy " + account.getDeletePolicy() + " prevents delete from server");
        }
    }

    /**
     * Processes a pending empty folder command.
     *
     * @param command arguments = (String accountId, String folderId)
     */
    protected void processPendingEmptyFolder(LocalStore.PendingCommand command) throws MessagingException {
        // Arguments are [account id, folder id] as decimal strings, as emptyFolder queues them.
        long accountId = Long.valueOf(command.getArguments()[0]);
        long folderId = Long.valueOf(command.getArguments()[1]);

        DeleteAllMailsInFolderRestCommand deleteAllMailsCommand = getDeleteAllMailsInFolderRestCommand(
                accountId, folderId);

        boolean result = false;
        try {
            result = deleteAllMailsCommand.run();
        } catch (Exception e) {
            Timber.e(e, "Error");
            // Any failure of the command is wrapped in a MessagingException, so
            // processPendingCommands decides by its permanence whether the command stays queued.
            throw new MessagingException("Error during DeleteAllMailsCommand", e);
        }
        // A false result from the command is also treated as a failure.
        if (!result) {
            throw new MessagingException("Could not deleteAllMails");
        }
    }

    protected DeleteAllMailsInFolderRestCommand getDeleteAllMailsInFolderRestCommand(long accountId, long folderId) {
        return new DeleteAllMailsInFolderRestCommand(accountId, folderId);
    }


    /**
     * foldername is not used; the folder is named by its id in the queued command.
     */
    @Override
    public void emptyFolder(Account account, long accountId, String foldername, long folderId) {

        String[] arguments = new String[]{
                String.valueOf(accountId),
                String.valueOf(folderId)};

        LocalStore.PendingCommand command = new LocalStore.PendingCommand(PENDING_COMMAND_EMPTY_FOLDER, arguments);
        queuePendingCommand(account, command);
        ServiceCommandFactory.processPendingCommands(account.getUuid());
    }

    /**
     * Vacuums the mail database, but only when the provider runs in this process;
     * getLocalContentProvider returns null otherwise and nothing happens.
     */
    public void compressDatabase() {
        ContentProviderClient providerClient = MailApplication.app.getContentResolver().
                acquireContentProviderClient(MailProvider.getAuthority(MailApplication.app));

        if (providerClient != null) {
            try {
                ContentProvider provider = providerClient.getLocalContentProvider();
                if (provider instanceof MailProvider) {
                    ((MailProvider) provider).vacuum();
                }
            } finally {
                // The client is released in finally so it is also freed when vacuum throws.
                providerClient.release();
            }
        }
    }

    @Override
    public void saveDraft(final Account account, long draftId) {
        queueDraftUploadCommand(account, draftId);
    }

    /**
     * Argument 0 is the draft's id as a string; processPendingDraftUpload parses it back with
     * Long.parseLong.
     */
    public void queueDraftUploadCommand(Account account, long messageId) {
        String[] arguments = new String[]{String.valueOf(messageId)};
        LocalStore.PendingCommand command = new LocalStore.PendingCommand(PENDING_COMMAND_DRAFTUPLOAD, arguments);
        queuePendingCommand(account, command);
        ServiceCommandFactory.processPendingCommands(account.getUuid());
    }

    /**
     * Pushers are not kept here; a new empty list is returned each call.
     */
    @Override
    public Collection<Pusher> getPushers() {
        return new ArrayList<>();
    }

    @Override
    public void removePusher(final Account account) {
    }

    @Override
    public void stopPushing(Account account) {
        try {
            Store store = account.getRemoteStore();
            // A store that cannot push is only logged here; its pusher is still requested and
            // stopped when present.
            if (!store.isPushCapable()) {
                Timber.i("Account " + account.getDescription() + " is not push capable, skipping");
            }
            Pusher pusher = store.getPusher(null);
            if (pusher != null) {
                pusher.stop();
            }
        } catch (Exception e) {
            Timber.e(e, "Got exception while disabling pushing");
        }
    }

    /**
     * Returns false when no folder has sync enabled, when the store cannot push or when any step
     * fails; it returns true even if the store gives no pusher.
     */
    @Override
    public boolean setupPushing(final Account account, final boolean forceRegisterOnServer) {

        Cursor folderCursor = null;
        try {
            List<String> names = new ArrayList<>();

            folderCursor = MailProviderClient.getSyncEnabledFolders(
                    account.getId());

            while (folderCursor != null && folderCursor.moveToNext()) {
                // The path column is used as the folder name passed to the pusher.
                String folderName = folderCursor.getString(folderCursor.getColumnIndex("path"));
                names.add(folderName);
                Timber.i("Starting pusher for " + account.getDescription() + ":" + folderName);
            }

            if (names.size() <= 0) {
                Timber.i("No folders are configured for pushing in account " + account.getDescription());
                return false;
            }

            try {
                Store store = account.getRemoteStore();
                if (!store.isPushCapable()) {
                    Timber.i("Account " + account.getDescription() + " is not push capable, skipping");
                    return false;
                }
                Pusher pusher = store.getPusher(null);
                if (pusher != null) {
                    pusher.start(names, forceRegisterOnServer);
                }
                return true;
            } catch (Exception e) {
                Timber.e(e, "Could not get remote store");
                return false;
            }

        } catch (Exception e) {
            Timber.e(e, "Got exception while setting up pushing");
            return false;
        } finally {
            Io.closeQuietly(folderCursor);
        }
    }

    @Override
    public void stopAllPushing() {
        Timber.i("Stopping all pushers");
        // Only available accounts are covered; each one's failure is caught inside stopPushing, so
        // the loop always reaches every account.
        for (Account account : Preferences.getPreferences(MailApplication.app).getAvailableAccounts()) {
            stopPushing(account);
        }
    }

    /**
     * Returns the uid column for the given mail ids in the order the cursor yields them; ids
     * without a row are missing, so the result can be shorter than the input.
     */
    public String[] getMessageUrisByIds(long[] ids) {
        Cursor messages = null;
        try {
            messages = MailProviderClient.getMailsExtended(
                    ids, new String[]{"uid"});
            ArrayList<String> uids = new ArrayList<>();
            // A null cursor gives an empty array rather than an exception.
            while (messages != null && messages.moveToNext()) {
                uids.add(messages.getString(messages.getColumnIndex("uid")));
            }
            return uids.toArray(new String[uids.size()]);
        } finally {
            Io.closeQuietly(messages);
        }
    }

    @Override
    public void setFolderSyncState(long accountId, long folderId, boolean syncState) {
        // do not publish to server
    }
}
