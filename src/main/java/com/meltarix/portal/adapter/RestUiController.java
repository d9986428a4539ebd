package com.meltarix.portal.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.melletix.k9.helper.HtmlSanitizer;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LocalStore;
import com.meltarix.portal.ads.AdController;
import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.ads.nma.NativeMessageAdsDatabase;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.helper.TrustedIconUtils;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.k9ui.restmail.RESTFolder;
import com.meltarix.portal.k9ui.utils.PaymailManager;
import com.meltarix.portal.model.TrustedIconUrl;
import com.meltarix.portal.network.responses.RestMessageHeaderResponse;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProviderBatchOperation;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Helper class for MailProviderClient like MailProviderBatchOperation,
 * writing data fetched over REST into the mail provider.
 */
public class RestUiController {


    @Inject
    Tracker trackerHelper;

    /**
     * Used for localized strings such as folder names and the advertisement label.
     */
    final Context context;

    public RestUiController(Context context) {
        // Injection fills trackerHelper, which fillMailHeadersContentValues needs for trusted-mail
        // tracking.
        ComponentProvider.getApplicationComponent().inject(this);
        this.context = context;
    }

    /**
     * Update local message DB by data fetched from rest DB
     *
     * @param account Account object to be updated
     * @param remoteFolderId Id of the remote folder
     * @param messagesToDelete messages that should be deleted
     * @param messagesToUpdate messages that already exist and can be updated
     * @param messagesToAdd messages that should be added
     * @param newNmas NMA received from rest DB
     */
    public void updateFolder(Account account, long remoteFolderId,
                             List<Long> messagesToDelete,
                             List<RestMessageHeaderResponse> messagesToUpdate,
                             List<RestMessageHeaderResponse> messagesToAdd,
                             List<NativeMessageAdResponse> newNmas) {

        final long accountId = account.getId();

        // Deletes, header updates, inserts and the refreshing flag are all queued in one batch and
        // committed together.
        MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
        batchOperation.start();

        // The ids come from decideOnMessages, which collects only SYNCED local rows that are
        // missing remotely.
        for (long messageToDeleteId : messagesToDelete) {
            batchOperation.deleteMail(messageToDeleteId);
        }
        for (RestMessageHeaderResponse message : messagesToUpdate) {
            // Rows are matched by mail URI; unread is the inverse of seen, and the sync state is
            // reset to SYNCED.
            batchOperation.updateMail(message.getMailURI(),
                                      remoteFolderId,
                                      accountId,
                                      !message.isSeen(),
                                      message.isForwarded(),
                                      message.isReplied(),
                                      message.isFlagged(),
                                      LocalStore.SyncState.SYNCED.ordinal(),
                                      message.hasAttachments());
        }

        // One ConversionHelper serves both the header conversion and the later mail id lookup.
        ConversionHelper conversionHelper = ConversionHelper.getInstance();
        for (RestMessageHeaderResponse message : messagesToAdd) {

            ContentValues contentValues = fillMailHeadersContentValues(MailApplication.app, message, conversionHelper, accountId, remoteFolderId);
            batchOperation.addMail(contentValues);
            // Attachments should be updated in separate update, because
            // they can refer to a new local Mail ID, which would not exist
            // previously
        }

        // Update folder properties
        batchOperation.setRefreshingState(remoteFolderId, false);
        try {
            // A failed commit is only logged; the attachment pass and the NMA refresh still run,
            // and getMailId then finds no row, so updateAttachment returns early.
            batchOperation.commit();
        } catch (OperationApplicationException | RemoteException e) {
            Timber.e(e, "failed to update the folder " + remoteFolderId);
        }

        // Add attachments for new messages
        for (RestMessageHeaderResponse message : messagesToAdd) {
            // Attachment rows are added only for mails inserted in this call; updated mails keep
            // their existing attachments.
            if (message.hasAttachments()) {
                updateAttachment(conversionHelper, message, accountId, remoteFolderId);
            }
        }

        // The NMA refresh runs after the folder commit, so the date lookup in refreshNMA already
        // sees the mails inserted above.
        updateNMA(MailApplication.app, account, remoteFolderId, newNmas);
    }

    /**
     * Update Native Message Ad messages
     *
     * @param context App context
     * @param account Account object to be updated
     * @param remoteFolderId Id of the remote folder
     * @param newNmas NMA received from rest DB
     */
    protected synchronized void updateNMA(final Context context, Account account, long remoteFolderId, List<NativeMessageAdResponse> newNmas) {

        // Do no loading of NMA if user has adfree
        if (AdController.isAdfree(context)) {
            // For adfree users every NMA mail is removed, and newNmas and the folder are ignored.
            MailProviderClient.removeAllNMAMail();
            return;
        }

        Timber.d("updateNMA started");

        // Declared outside the try so that the finally block can close it on every return path.
        Cursor folderCursor = null;

        try {
            final String accountUID = account.getUuid();

            // 1. Check if in given folder with given ID we need to add/remove NMA
            // First of all check if this folder is INBOX, if not - don't show NMA mails
            if (newNmas != null) {
                // Any non-null newNmas, even an empty list, takes this branch and returns, so the
                // expiry cleanup in step 2 runs only when newNmas is null.
                folderCursor = getFolder(remoteFolderId);

                if (folderCursor != null && folderCursor.moveToFirst()) {

                    // INBOX should always have type = 0
                    final int folderType = folderCursor.getInt(folderCursor.getColumnIndex("type"));
                    // Ads are loaded only into the inbox.
                    if (folderType == FolderHelper.FOLDER_TYPE_INBOX) {
                        Timber.d("Folder is INBOX, NMA should be loaded to UI DB");
                        refreshNMA(account.getId(), remoteFolderId, newNmas);
                    }
                }
                // This also returns when the folder row is missing or the folder is not of type 0,
                // and in both cases NMA rows are left untouched.
                return;
            }

            // 2. Remove NMA mails that are no longer valid

            List<NativeMessageAdResponse> nmaList = getNMAForAccount(context, accountUID, true);

            for (NativeMessageAdResponse nma : nmaList) {
                // A validUntil of -1 or lower means no expiry; otherwise the ad is removed once
                // that millisecond timestamp has passed. The list includes invalid ads, so expired
                // ones are also found.
                if (nma.getValidUntil() > -1 && nma.getValidUntil() < System.currentTimeMillis()) {
                    MailProviderClient.removeNMAMail(nma.getUuid());
                }
            }

        } finally {
            Io.closeQuietly(folderCursor);
        }
    }

    /**
     * Marks the NMA as read
     *
     * @param nmaUid uid value of NMA
     */
    public void markNMAasRead(String nmaUid) {
        MailProviderClient.markNMAasRead(nmaUid);
    }


    /**
     * On this method NMA mails loaded to INBOX. But at first
     * we remove previously loaded ones, if any.
     *
     * @param accountId ID of account to refresh mails for
     * @param remoteFolderId  ID of folder we load mails to, in our case id should be
     *                  of inbox folder only
     * @param nmaMessages List containing all NMA
     */
    protected void refreshNMA(final long accountId, final long remoteFolderId, final
    List<NativeMessageAdResponse> nmaMessages) {
        Timber.d("Refresh nma amount " + nmaMessages.size());

        // Removing all NMA of the account and inserting the new set share one batch, so the commit
        // replaces the old set with the new one.
        MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
        batchOperation.start();

        //First of all - remove all NMA of the account
        batchOperation.removeAllNMA(accountId);

        //Save existing messages in to variable
        Cursor allMailsCursor = null;
        try {
            // With an empty list the batch still commits the removal above, which clears all NMA
            // of the account.
            if (!nmaMessages.isEmpty()) {
                // Only _id and date are read, by getNMADate; the row order of this cursor decides
                // which mail a position refers to.
                allMailsCursor = MailProviderClient.getAllMails(remoteFolderId, false, false, new String[]{
                        "_id", "date"});

                //refresh mails
                for (NativeMessageAdResponse nativeMessageAd : nmaMessages) {
                    addNMAToBatch(accountId, remoteFolderId, batchOperation, allMailsCursor, nativeMessageAd);
                }
            }

            try {
                batchOperation.commit();
            } catch (OperationApplicationException | RemoteException e) {
                Timber.e(e, "NMA", "failed to add NMA ");
            }
        } finally {
            //close allMails cursor
            Io.closeQuietly(allMailsCursor);
        }
    }

    /**
     * Inserting nativeMessageAd to batch operations after parsing nativeMessageAd's properties
     *
     * @param batchOperation Operation with mails to add more mails
     * @param allMails Existing mails from db
     * @param nativeMessageAd Nma message ad to insert
     */
    protected void addNMAToBatch(long accountId, long remoteFolderId, MailProviderBatchOperation batchOperation,
                                 Cursor allMails, NativeMessageAdResponse nativeMessageAd) {

        // Deleted ads are skipped, and because refreshNMA removed every NMA beforehand, they no
        // longer appear after the commit.
        if (nativeMessageAd.isDeleted()) {
            return;
        }
        // Set date
        final int position = nativeMessageAd.getPosition();
        // The date is chosen so that the ad sorts at its requested position among the existing
        // mails.
        final long nmaDate = getNMADate(position, allMails);
        String nmaPromoText = nativeMessageAd.getPromotext();
        // Missing promo text falls back to the localized label, and the same text is stored in
        // both promo fields.
        if (TextUtils.isEmpty(nmaPromoText)) {
            nmaPromoText = context.getString(R.string.advertisement_label);
        }
        // Generate HTML body
        String bodyHtml = HtmlSanitizer.sanitize(nativeMessageAd.getHtmlContent());

        // Add nma to batch operation
        batchOperation
                .addMail(nativeMessageAd.getUuid(), remoteFolderId, accountId, nativeMessageAd.getSubject(),
                        nativeMessageAd.getSender(),
                        // Content url is only passed for freereader ads
                        nativeMessageAd.isFreereaderAd() ? nativeMessageAd.getContentUrl() : null,
                        null, null, null, null, nmaDate, nmaPromoText,
                        nmaPromoText, bodyHtml,
                        nativeMessageAd.getPreviewText(), nativeMessageAd.getPreviewText(),
                        false, !nativeMessageAd.isRead(), false, false, false,
                        LocalStore.SyncState.SYNCED.ordinal(), nativeMessageAd.getIconURI(), nativeMessageAd.getOptOutUrl(), true, true, true,
                        null, null
                );
    }

    /**
     * Method return timestamp, needed for position in list
     *
     * @param position position where nma should be inserted
     * @param allMails Existing mails from db
     * @return timestamp in millis
     */
    protected long getNMADate(final int position, final Cursor allMails) {
        long date = System.currentTimeMillis();

        // An empty folder gives the current time whatever the position.
        if (allMails.getCount() == 0) {
            return date;
        }

        // Check if position for NMA is placed after previously existing
        // mails and take date from last possible
        if (allMails.getCount() < position && allMails.moveToLast()) {
            date = allMails.getLong(allMails.getColumnIndex("date")) + 1;
        }
        // If given position matches any previously existing mail
        // take that correspondent -1 and increment it for case of concurrency
        else if (position > 0 && allMails.moveToPosition(position - 1)) {
            date = allMails.getLong(allMails.getColumnIndex("date")) + 1;
        }

        return date;
    }

    protected Cursor getFolder(long remoteFolderId) {
        return MailProviderClient.getFolder(remoteFolderId);
    }

    /**
     * Wrapper for getting account from DB by id.
     *
     * @param accountId Id of account in local DB
     * @return Cursor pointed to resulting account
     */
    protected Cursor getAccount(long accountId) {
        return MailProviderClient.getAccount(accountId);
    }

    /**
     * Wrapper for checking user payment status
     *
     * @param context App context
     * @return true if user is premium user of any type
     */
    protected boolean isPaymailer(final Context context) {
        return PaymailManager.isPayingCustomer() ||
                (new BillingUserInventory(context)).hasProduct(BillingProduct.ADFREE);
    }

    /**
     * Wrapper method for loading NMA from the native db.
     *
     * @param context App context
     * @param accountUuid Account uuid of given NMAs
     * @param includeInvalid true - include invalid NMA messages
     * @return List of NMA messages
     */
    protected List<NativeMessageAdResponse> getNMAForAccount(Context context, String accountUuid, boolean includeInvalid) {
        final NativeMessageAdsDatabase nativeMessageAdsDatabase = NativeMessageAdsDatabase.getInstance(context);
        return nativeMessageAdsDatabase.getMessagesByAccountUuid(accountUuid, includeInvalid);
    }

    /**
     * Decides to add/modify/remove some mails according definitely which mails already exist in mailProvider
     *
     * @param remoteMessagesMap           are remote mails, which are ready for precessing on local provider
     * @param accountId                   account id
     * @param remoteFolderId              id of folder where we are refreshing
     * @param messagesToDelete      list of mails uid to delete
     * @param messagesToUpdateHeaders list of mails uid to update headers
     * @param messagesToAdd         list of mails uid, that should be added
     */
    public void decideOnMessages(final Map<String, RestMessageHeaderResponse> remoteMessagesMap, long accountId, long remoteFolderId,
                                 List<Long> messagesToDelete,
                                 List<RestMessageHeaderResponse> messagesToUpdateHeaders, List<RestMessageHeaderResponse> messagesToAdd) {

        Cursor beforeUpdateMailsCursor = null;

        try {
            beforeUpdateMailsCursor = MailProviderClient.getAllMails(remoteFolderId, false, true, new String[]{
                    "_id", "uid", "sync_status"});

            // iterate over all existing mails in the folder
            while (beforeUpdateMailsCursor != null && beforeUpdateMailsCursor.moveToNext()) {
                String mailUid = beforeUpdateMailsCursor.getString(beforeUpdateMailsCursor.getColumnIndex("uid"));
                // Local uid values are compared against the map keys, which are expected to be
                // mail URIs, the value stored as uid on insert.
                boolean mailAlreadyExists = remoteMessagesMap.containsKey(mailUid);
                //Mail existing in mailProvider, so mail should be updated and removed from remoteMessagesMap
                if (mailAlreadyExists) {
                    //message for headers update
                    messagesToUpdateHeaders.add(remoteMessagesMap.get(mailUid));
                    // Removing matched keys mutates the caller's map, so afterwards it holds only
                    // mails that are not yet stored locally.
                    remoteMessagesMap.remove(mailUid);
                }
                //messages with SYNCED status will be deleted
                else {
                    int syncStatus = beforeUpdateMailsCursor.getInt(beforeUpdateMailsCursor.getColumnIndex("sync_status"));
                    // Local mails missing remotely are deleted only when they are SYNCED; rows in
                    // any other sync state are kept.
                    if (syncStatus == LocalStore.SyncState.SYNCED.ordinal()) {
                        messagesToDelete
                                .add(beforeUpdateMailsCursor.getLong(beforeUpdateMailsCursor.getColumnIndex("_id")));
                    }
                }
            }
        } finally {
            Io.closeQuietly(beforeUpdateMailsCursor);
        }
        //join remaining new mails to add
        messagesToAdd.addAll(remoteMessagesMap.values());
    }

    /**
     * Extracts data from the given {@code restMessage}
     * and creates a {@link ContentValues} object for insertion in the database for a mail bean
     *
     * @param context          App context
     * @param restMessage             {@link RestMessageHeaderResponse} object with raw data to be converted
     * @param conversionHelper {@link ConversionHelper} instance for formatting dates
     * @param accountId        the account id
     * @param remoteFolderId   the folder id
     * @return values for the mail row
     */
    protected ContentValues fillMailHeadersContentValues(Context context, RestMessageHeaderResponse restMessage, ConversionHelper conversionHelper, long accountId, long remoteFolderId) {
        MessageDataExtractor messageDataExtractor = new MessageDataExtractor(context, restMessage);
        String seal_uri = null;
        String tick_id = null;

        String trustedLogo = messageDataExtractor.extractTrustedLogoId();
        String trustedCheck = messageDataExtractor.extractTrustedCheckId();

        // Seal URLs and tracking apply only to trusted senders, while the trusted logo and check
        // ids are extracted for every mail.
        if (restMessage.isTrustedSender()) {
            TrustedIconUrl siegel = TrustedIconUtils.getInstance(accountId).initTrustedMailIcons(restMessage);
            // Without icon data both seal_uri and trusted_logo are stored as null.
            if (siegel != null) {
                seal_uri = siegel.getSiegelLogoUrl();
                tick_id = siegel.getBrandLogoUrl();
            }


            String sealURI = messageDataExtractor.extractTrustedSenderInboxMailSealURI();
            boolean sealsExist = !TextUtils.isEmpty(sealURI);
            // Tracking fires once for every trusted mail converted, so each sync that adds such a
            // mail counts again.
            trackerHelper.trackingTrustedMail(trustedLogo, trustedCheck, sealsExist, TrackerSection.TRUSTED_MAILLIST);
        }

        // One sent date feeds the date column and both formatted strings, so all three always
        // agree.
        final long sentDate = messageDataExtractor.extractSentDate();

        ContentValues cv = new ContentValues();
        cv.put("uid", restMessage.getMailURI());
        cv.put("folder_id", remoteFolderId);
        cv.put("account_id", accountId);
        cv.put("subject", messageDataExtractor.extractSubject());
        cv.put("sender", messageDataExtractor.extractSender());
        cv.put("from_column", messageDataExtractor.extractFrom());
        cv.put("reply_to_column", messageDataExtractor.extractReplyTo());
        cv.put("to_column", messageDataExtractor.extractTo());
        cv.put("cc", messageDataExtractor.extractCc());
        cv.put("bcc", messageDataExtractor.extractBcc());
        cv.put("date", sentDate);
        cv.put("date_date_formatted", conversionHelper.getDateFormat().format(sentDate));
        cv.put("date_time_formatted", conversionHelper.getTimeFormat().format(sentDate));
        cv.put("has_attachments", restMessage.hasAttachments());
        cv.put("unread", !restMessage.isSeen());
        cv.put("forwarded", restMessage.isForwarded());
        cv.put("answered", restMessage.isReplied());
        cv.put("starred", restMessage.isFlagged());
        // New rows are stored as SYNCED, so decideOnMessages may delete them later once they
        // disappear remotely.
        cv.put("sync_status", LocalStore.SyncState.SYNCED.ordinal());
        cv.put("seal_uri", seal_uri);
        cv.put("trusted_logo", tick_id);
        cv.put("trusted_logo_id", trustedLogo);
        cv.put("trusted_check_id", trustedCheck);
        cv.put("trusted", restMessage.isTrustedSender());
        cv.put("show_pictures", false);
        cv.put("body_downloaded", 0);
        cv.put("hidden", 0);
        // is_nma false separates normal mails from ad rows, which are removed by account.
        cv.put("is_nma", false);
        //Store the mail body URI
        cv.put("mailBodyURI", restMessage.getMailBodyURI());


        // Store the PGP type of the message
        cv.put("pgpType", messageDataExtractor.extractPgpType());
        //Store if or not simple html display part is present.
        cv.put("has_html_display_part", messageDataExtractor.extractHasHtmlPart());

        return cv;
    }

    /**
     * Add attachment metadata for a given {@link RestMessageHeaderResponse} object to the database
     *
     * @param conversionHelper {@link ConversionHelper} instance needed for database operation
     * @param restMessage      {@link RestMessageHeaderResponse} object to process
     * @param accountId        the account id for which the operation is performed
     * @param remoteFolderId   the remote id of the folder to which the operation refers
     */
    protected void updateAttachment(ConversionHelper conversionHelper, RestMessageHeaderResponse restMessage, long accountId, long remoteFolderId) {
        try {
            final String messageId = restMessage.getMailURI();
            // Without a mail URI the local mail row cannot be looked up.
            if (TextUtils.isEmpty(messageId)) {
                return;
            }

            final long mailId = conversionHelper.getMailId(messageId, accountId, remoteFolderId);
            // A non-positive id means the mail row was not found, for instance when the earlier
            // commit failed, and then no attachments are stored.
            if (mailId <= 0) {
                return;
            }

            // Attachments get negative reference ids
            long attachmentId = -1;
            if (restMessage.getAttachments() != null && restMessage.getAttachments().getAttachment() != null) {
                for (RestMessageHeaderResponse.MessageAttachment restMessageAttachment : restMessage.getAttachments()
                        .getAttachment()) {
                    final String contentType;
                    final String contentDisposition = "test contentDisposition";
                    final String storeData = "test attachmentStoreData";
                    final String tempFileUri = null;

                    String type = restMessageAttachment.getContentType();

                    // Extract needed mime type from
                    // "<mime_type>;<url_or_some_description>" format
                    if (type.contains(";")) {
                        contentType = type.split(";")[0];
                    } else {
                        contentType = type;
                    }

                    final String uri = restMessageAttachment.getAttachmentURI();
                    final String temporaryDownloadUri = restMessageAttachment.getTemporaryURIfactoryURI();
                    final String attachmentName = restMessageAttachment.getFilename();
                    final long attachmentSize = restMessageAttachment.getEstimatedSize().intValue();

                    final boolean inline = restMessageAttachment.getInline();

                    MailProviderClient.addAttachment(uri,
                            // temporaryDownloadUri
                            temporaryDownloadUri,

                            // mail_id
                            mailId,

                            // description
                            attachmentName,

                            // mime_type
                            contentType,

                            // size
                            attachmentSize,

                            // reference
                            attachmentId,

                            // content_disposition
                            contentDisposition,

                            storeData,

                            1, inline, tempFileUri);

                    attachmentId--;
                }
            }

        } catch (Exception e) {
            // Any exception stops the remaining attachments of this message and is only logged.
            Timber.e(e, "updateAttachment failed");
        }
    }

    /**
     * Updates folder info in database
     *
     * @param remoteFolderId   id of remoteFolder
     * @param unreadCount     unreadCount
     * @param flaggedCount    flaggedCount
     * @param remoteNumber    number of messages on the server
     * @throws MessagingException
     */
    public void updateFolderInfo(long remoteFolderId, int unreadCount, int flaggedCount,
                                 int remoteNumber) throws MessagingException {

        // Decide if we should update unread count

        int folderType = FolderHelper.FOLDER_TYPE_DEFAULT;
        // The default folder type is the fallback when no row is found, and with it the unread
        // count is still written.
        Cursor folderCursor = null;
        try {
            folderCursor = MailProviderClient.getFolder(remoteFolderId);

            if (folderCursor != null && folderCursor.moveToFirst()) {
                folderType = folderCursor
                        .getInt(folderCursor.getColumnIndex("type"));
            }
        } finally {
            Io.closeQuietly(folderCursor);
        }

        // Negative counts mean the value is unknown, and the stored count is left unchanged.
        if (shouldHaveUnreadCount(folderType) && unreadCount >= 0) {
            MailProviderClient.updateFolderUnreadCount(remoteFolderId, unreadCount);
        }

        if (flaggedCount >= 0) {
            MailProviderClient.updateFolderStarredCount(remoteFolderId, flaggedCount);
        }

        // The last sync time is stamped on every call, even when no count is written.
        MailProviderClient.updateFolderLastSync(remoteFolderId, System.currentTimeMillis());

        if (remoteNumber >= 0) {
            MailProviderClient.updateFolderMessageCount(remoteFolderId, remoteNumber);
        }
    }

    /**
     * Drafts, sent, trash and outbox never get an unread count here; every other type, including
     * inbox and default, does.
     */
    private boolean shouldHaveUnreadCount(int folderType) {
        return  folderType != FolderHelper.FOLDER_TYPE_SENT &&
                folderType != FolderHelper.FOLDER_TYPE_TRASH &&
                folderType != FolderHelper.FOLDER_TYPE_DRAFTS &&
                folderType != FolderHelper.FOLDER_TYPE_OUTBOX;
    }

    /**
     * Creates a new {@link MailProviderBatchOperation} object for updating the folder list and enqueues the following:
     * 1) Deletion of folders on "foldersToDelete
     * 2) Update of the folders on "foldersToUpdate
     * 3) Adding the folders on "foldersToAdd
     *
     * @param account        Account object to be updated
     * @param remoteFolderList list of {@link RESTFolder} objects. Contains entire folder structure as returned by REST
     */
    public void listFolders(Account account, List<? extends Folder> remoteFolderList) {
        long accountId = account.getId();

        // A negative account id means the account has no local row, so nothing is synced.
        if (accountId < 0) {
            return;
        }

        Cursor outdatedFoldersCursor = null;
        Cursor outboxCursor = null;

        try {

            List<Long> foldersToDelete = new ArrayList<>();
            List<Folder> foldersToUpdate = new ArrayList<>();

            // Sorted by path so that new folders are always added in the same order
            Map<String, Folder> newFoldersMap = new TreeMap<>();

            // Construct map of folders from current remote folder state
            for (Folder remoteFolder : remoteFolderList) {
                // Keys are remote names, compared below with the local path column; for duplicate
                // names the last folder wins.
                newFoldersMap.put(remoteFolder.getName(), remoteFolder);
            }

            // Locally stored folders missing remotely get deleted, the others get updated and
            // removed from the map, which afterwards only holds the new folders.

             outdatedFoldersCursor = MailProviderClient.getAllFolders(accountId);
            while (outdatedFoldersCursor != null && outdatedFoldersCursor.moveToNext()) {

                long folderId = outdatedFoldersCursor.getLong(outdatedFoldersCursor.getColumnIndex("_id"));
                String folderName = outdatedFoldersCursor.getString(outdatedFoldersCursor.getColumnIndex("path"));

                Folder newFolder = newFoldersMap.get(folderName);

                if (newFolder == null) {
                    // Folder was deleted remotely
                    foldersToDelete.add(folderId);
                } else {
                    // Folder exists both remotely and locally
                    foldersToUpdate.add(newFolder);
                    newFoldersMap.remove(folderName);
                }
            }

            // All deletes, updates and inserts are committed before parent ids are resolved,
            // because refreshParentIdsByPath reads the stored rows.
            updateFoldersInDatabase(account, foldersToDelete, foldersToUpdate, newFoldersMap.values());
            // Parent ids are re-derived from the stored paths after the commit because
            // updateFoldersInDatabase looks each parent up before its own batch is committed, so a
            // new folder whose parent is also new in the same batch is first stored with parent id
            // -1.
            refreshParentIdsByPath(accountId);

             // Outbox does not exists on REST - create virtual folder
             boolean existOutboxFolder = false;

             // The virtual outbox is created only when the account has none.
             outboxCursor = MailProviderClient.getFolder(accountId, FolderHelper.FOLDER_TYPE_OUTBOX);
             if (outboxCursor != null && outboxCursor.moveToFirst()) {
                 existOutboxFolder = true;
             }

             if (!existOutboxFolder) {
                 // Insert outbox
                 MailProviderClient.addFolder(0L,
                         accountId,
                         // folder ID and uiDisplayName
                         account.getOutboxFolderName(),
                         // remote displayName
                         account.getOutboxFolderName(),
                         // unreadCount
                         0,
                         // starredCount
                         0,
                         // remoteNumber
                         0,
                         // type
                         FolderHelper.FOLDER_TYPE_OUTBOX,
                         // syncEnabled
                         false,
                         // parentId
                         FolderHelper.PARENT_FOLDER_ID_NONE,
                         // timestamp
                         0L,
                         // depth
                         0,
                         // sorting path
                         "/");
             }
         } catch (MessagingException | RemoteException | OperationApplicationException e) {
             // Errors are only logged; both cursors are still closed in the finally block.
             Timber.e(e, "failed to update folders for " + account.toString());
         } finally {
             // Close all opened cursors
             Io.closeQuietly(outdatedFoldersCursor);
             Io.closeQuietly(outboxCursor);
         }
    }

    public void updateFoldersInDatabase(Account account, final Collection<Long> foldersToDelete, final Collection<Folder> foldersToUpdate, Collection<Folder> foldersToAddSorted) throws MessagingException {

        // A null account leaves the database untouched.
        if (account == null) {
            return;
        }

        long accountId = account.getId();

        MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
        batchOperation.start();

        for (long folderId : foldersToDelete) {
            batchOperation.deleteFolder(folderId);
        }

        for (Folder remoteFolder : foldersToUpdate) {
            // The cast requires every element to be a RESTFolder.
            RESTFolder restFolder = (RESTFolder) remoteFolder;

            final String uiDisplayName = FolderHelper.getDisplayableFolderName(restFolder.getName(), account, context);
            int type = FolderHelper.getFolderTypeFromRestFolderType(restFolder.getFolderType());
            int unreadCount = FolderHelper.removeUnreadCountForSpecialFolders(restFolder.getUnreadMessageCount(), type);

            // Existing folders are matched by account and path; their parent id and sorting path
            // are not changed here.
            batchOperation.updateFolderByPathAndSetUid(accountId,
                    // remote id
                    restFolder.getName(),
                    // remote uId
                    restFolder.getFolderUid(),
                    // UI display name
                    uiDisplayName,
                    // unreadCount
                    unreadCount,
                    // starredCount
                    remoteFolder.getFlaggedMessageCount(),
                    // remoteNumber
                    restFolder.getRemoteMessageCount(),
                    // type
                    type
            );
        }

        // Default sorting paths are used only when no folder exists locally yet, which happens
        // when listFolders found no stored folders.
        boolean allFoldersAreNew = (foldersToUpdate.isEmpty() && foldersToDelete.isEmpty());
        String prevSortingPath = "";
        int prevDepth = 0;
        int rootUserFoldersCounter = 0;

        for (Folder remoteFolder : foldersToAddSorted) {
            RESTFolder restFolder = (RESTFolder) remoteFolder;

            final String uiDisplayName = FolderHelper.getDisplayableFolderName(remoteFolder.getName(), account, context);
            int type = FolderHelper.getFolderType(remoteFolder.getName(), account);
            String remoteId = restFolder.getName();

            // Depth is determined from the number of '/' characters in the folder's path/ID
            // E.g. a folder with path "INBOX/a/b/c" will have a depth of .count(/) = 3
            int depth = remoteId.split("/").length - 1;

            long parentId = FolderHelper.PARENT_FOLDER_ID_NONE;
            String parentSortingPath = null;

            // If this is not a root folder, find it's parent
            if (depth > 0) {
                Cursor parentCursor = null;

                try {
                    // The id of the parent == the parent path == [current id][/last_folder_name] (e.g. [INBOX/somefolder/someother]/folder_name)
                    String parentPath = remoteId.substring(0, remoteId.lastIndexOf("/"));
                    // This lookup reads committed rows only, so a parent added earlier in this
                    // same batch is not found and parentId stays -1 until refreshParentIdsByPath
                    // runs.
                    parentCursor = MailProviderClient.getFolder(accountId, parentPath);

                    if (parentCursor != null && parentCursor.moveToFirst()) {
                        parentId = parentCursor.getLong(parentCursor.getColumnIndex("_id"));
                        parentSortingPath = parentCursor.getString(parentCursor.getColumnIndex("sorting_path"));
                    }
                } finally {
                     Io.closeQuietly(parentCursor);
                }
            }

            int unreadCount = FolderHelper.removeUnreadCountForSpecialFolders(remoteFolder.getUnreadMessageCount(), type);

            // Only inbox and unknown folders are created with sync enabled.
            boolean isSyncEnabled = (type == FolderHelper.FOLDER_TYPE_INBOX || type == FolderHelper.FOLDER_TYPE_UNKNOWN);

            String sortingPath;

            // If all folders are new and this is the first folder sync
            if (allFoldersAreNew) {
                // Generate sorting path
                sortingPath = FolderHelper.getDefaultSortingPath(type, depth, prevDepth, prevSortingPath, rootUserFoldersCounter);

                // Only increment the counter for user folders!
                if (depth == 0 && type == FolderHelper.FOLDER_TYPE_DEFAULT) {
                    rootUserFoldersCounter++;
                }

                prevSortingPath = sortingPath;
                prevDepth = depth;
            } else {
                // On later syncs the path is derived from the parent's stored sorting path, which
                // is null when the parent row was not found.
                sortingPath = FolderHelper.getSortingPath(parentId, parentSortingPath);
            }

            Timber.d(FolderHelper.printSortingPath(sortingPath) + " : " + remoteId);
            batchOperation.addFolder(accountId,
                    restFolder.getFolderUid(),
                    uiDisplayName,
                    remoteId,
                    unreadCount,
                     remoteFolder.getFlaggedMessageCount(),
                     remoteFolder.getRemoteMessageCount(),
                     type,
                     isSyncEnabled,
                     parentId,
                     0L,
                     depth,
                     sortingPath
            );
        }

        try {
            batchOperation.commit();
        } catch (OperationApplicationException | RemoteException e) {
            // A failed commit is only logged and is not reported to the caller.
            Timber.e(e,
                    "Failed to update folders for account " + account.toString());
        }
    }

    // Sets the parent id of every folder from its path
    private void refreshParentIdsByPath(final long accountId) throws OperationApplicationException, RemoteException {
        Cursor allFoldersCursor = null;

        try {
            // For each folder find it's parent folder
        	allFoldersCursor = MailProviderClient.getAllFolders(accountId);

            // With a null cursor no batch is created and nothing is updated.
            if (allFoldersCursor != null) {
                MailProviderBatchOperation parentFolderUpdateBatchOperation = new MailProviderBatchOperation();
            parentFolderUpdateBatchOperation.start();

                while (allFoldersCursor.moveToNext()) {

                    final String folderPath = allFoldersCursor.getString(allFoldersCursor.getColumnIndex("path"));
                    long folderId = allFoldersCursor.getLong(allFoldersCursor.getColumnIndex("_id"));

                    // If the folder has parent - find it
                    if (folderPath.contains("/")) {
                        // The parent path is everything before the last '/', e.g. "a/b/c" gives
                        // "a/b".
                        String parentPath = folderPath.substring(0, folderPath.lastIndexOf("/"));
                        Cursor parentFolderCursor = null;

                        try {
                            parentFolderCursor = MailProviderClient.getFolder(accountId, parentPath);

                            // When the parent is missing locally, the folder's stored parent id is
                            // left as it is.
                            if (parentFolderCursor != null && parentFolderCursor.moveToFirst()) {
                                long parentFolderId = parentFolderCursor
                                        .getLong(parentFolderCursor.getColumnIndex("_id"));
                                parentFolderUpdateBatchOperation.updateFolderParent(folderId, parentFolderId);
                            }
                        } finally {
                            Io.closeQuietly(parentFolderCursor);
                        }
                    }
                }
                // Commit exceptions propagate to listFolders, which logs them.
                parentFolderUpdateBatchOperation.commit();
            }
        } finally {
        	Io.closeQuietly(allFoldersCursor);
        }
    }
}
