/*
 * Copies mail and folder data from the local mail store (accounts, LocalFolder, LocalMessage) into
 * the app's content provider. Writes go either through MailProviderBatchOperation batches
 * committed at the end of a step or straight through MailProviderClient. A process-wide singleton
 * from getInstance holds the first Context passed in and a shared ConversionHelper. updateFolder
 * syncs the mail rows of one folder. updateBodies and updateSingleMailBody write sanitized HTML
 * body files and then walk the MIME tree with findAttachments to record attachment rows.
 * listFolders reconciles the folder table with the store's folder list in two commits: delete,
 * update and add first, then link parents.
 */
package com.meltarix.portal.adapter;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.helper.HtmlSanitizer;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.store.LocalStore.LocalAttachmentBody;
import com.melletix.k9.mail.store.LocalStore.LocalAttachmentBodyPart;
import com.melletix.k9.mail.store.LocalStore.LocalFolder;
import com.melletix.k9.mail.store.LocalStore.LocalMessage;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.model.UiMessageModel;
import com.meltarix.portal.ui.database.MailProviderBatchOperation;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Class to manage the connection between the app and the content provider.
 */
public class UIController {

    /**
     * Created lazily under the synchronized getInstance; once set, Context arguments passed on
     * later calls are ignored.
     */
    private static UIController instance;
    /**
     * Used for string resources, preference lookups and attachment parsing; it is whatever Context
     * reached getInstance first.
     */
    private final Context context;

    /**
     * Supplies the date and time formats for the pre-formatted strings stored with each added
     * mail.
     */
    protected final ConversionHelper conversionHelper;

    /**
     * Content-Disposition parameter read when a part has no name of its own.
     */
    private static final String HEADER_FILENAME = "filename";

    public static synchronized UIController getInstance(Context context) {
        if (instance == null) {
            instance = new UIController(context);
        }
        return instance;
    }

    protected UIController(Context context) {
        this.context = context;
        // Fetched once here and reused by every later call on the singleton.
        this.conversionHelper = ConversionHelper.getInstance();
    }

    /**
     * @param accountId the id of the account
     * @param folderId the id of the folder
     * @param messagesToDelete list of message ids to delete, empty if no messages should be deleted
     * @param messagesToUpdate list of message uids to update (update the folder id if the message was moved into/out of
     * folder) empty if nothing should be updated
     * @param messagesToAdd list of message uids to add
     * @param remoteMessageCount count of messages on server
     * @param localFolder reference to the LocalFolder object
     */
    public void updateFolder(final long accountId, final long folderId, List<Long> messagesToDelete, List<String> messagesToUpdate, List<String> messagesToAdd, final int remoteMessageCount, final LocalFolder localFolder) {
        Timber.d("OnUpdateFolder for: "+folderId+" account: "+accountId + " remoteMessageCount: " + remoteMessageCount);
        // Deletes, updates, inserts and the count update are all queued on one batch and applied
        // only at commit. A commit failure is logged, not rethrown.
        MailProviderBatchOperation batchOperation= new MailProviderBatchOperation();
        batchOperation.start();

        //delete messages
        for(long messageToDeleteId : messagesToDelete) {
            batchOperation.deleteMail(messageToDeleteId);
        }

        // update messages
        for (String messageUid : messagesToUpdate) {
            // Uids the local folder no longer has are skipped. The unread column is the inverse of
            // the SEEN flag.
            UiMessageModel uiMessageModel = localFolder.getMessageWithoutBody(messageUid);
            if (uiMessageModel != null) {
                batchOperation.updateMail(uiMessageModel.uid, folderId, accountId,
                        !uiMessageModel.isSet(Flag.SEEN), uiMessageModel.isSet(Flag.FORWARDED),
                        uiMessageModel.isSet(Flag.ANSWERED), uiMessageModel.isSet(Flag.FLAGGED), uiMessageModel.syncState,
                        uiMessageModel.hasAttachments);
            }
        }

        //add new messages
        for (String messageUid : messagesToAdd) {
            UiMessageModel uiMessageModel = localFolder.getMessageWithoutBody(messageUid);
            if(uiMessageModel != null) {
                // The display sender comes from Address.toFriendly and falls back to the
                // general_no_sender string when empty. from keeps the raw address string and uses
                // the same fallback when the address is null.
                String sender = Address.toFriendly(new Address[]{uiMessageModel.from}, null).toString();
                if (TextUtils.isEmpty(sender)) {
                    sender = context.getString(R.string.general_no_sender);
                }
                String from = (uiMessageModel.from != null) ? uiMessageModel.from.toString() : context.getString(R.string.general_no_sender);
                String replyTo = "";
                // Only the first Reply-To address is kept; the value stays an empty string when
                // there is none or it prints blank.
                if (uiMessageModel.replyTo != null && uiMessageModel.replyTo.length > 0 && !TextUtils.isEmpty(uiMessageModel.replyTo[0].toString())) {
                    replyTo = uiMessageModel.replyTo[0].toString();
                }

                // sentDate is stored raw and also as date and time strings formatted by
                // ConversionHelper. One of the trailing flags records whether a preview text
                // exists.
                batchOperation.addMail(uiMessageModel.uid, folderId, accountId,
                        uiMessageModel.subject, sender, from, replyTo,
                        uiMessageModel.to, uiMessageModel.cc, uiMessageModel.bcc,
                        uiMessageModel.sentDate, conversionHelper.getDateFormat().format(uiMessageModel.sentDate), conversionHelper.getTimeFormat()
                        .format(uiMessageModel.sentDate), null, null,
                        uiMessageModel.preview, uiMessageModel.hasAttachments, !uiMessageModel.isSet(Flag.SEEN),
                        uiMessageModel.isSet(Flag.FORWARDED), uiMessageModel.isSet(Flag.ANSWERED), uiMessageModel.isSet(Flag.FLAGGED), uiMessageModel.syncState, null,
                        null, uiMessageModel.isSet(Flag.SENDER_TRUSTED), false,
                        !TextUtils.isEmpty(uiMessageModel.preview), null, null);
            }
        }

        // Updates do not change the count. Example: 100 on the server, 3 deleted and 5 added gives
        // 102.
        int effectiveMessageCound = remoteMessageCount - messagesToDelete.size() + messagesToAdd.size();
        batchOperation.updateMessageCount(folderId, effectiveMessageCound);
        try {
            batchOperation.commit();
        } catch(OperationApplicationException | RemoteException oaex) {
            Timber.e(oaex, "failed to update the folder " + folderId);
        }
    }

    /**
     * Parses a Message into one or several Attachments and inserts them into the database
     * @param context a Context Object supplied to let ContentProviderOperations extract the file attachments
     * @param message the message to extract the attachments from
     */
    protected void updateAttachment(Context context, long mailId, LocalMessage message) {
        Timber.d("updateAttachment " + message.getUid() + " hasAttachments " + message.hasAttachments());
        // Attachments are parsed only when the message has a non-empty uid and reports
        // attachments. Any exception is logged and swallowed, so one bad message does not stop the
        // loop in updateBodies.
        try {
            String mailUid = message.getUid();
            if (!TextUtils.isEmpty(mailUid)) {
                if (message.hasAttachments()) {
                    findAttachments(context, mailId, message);
                }
            }
        } catch(Exception ex) {
            Timber.e(ex, "updateAttachment failed ");
        }
    }

    /**
     * Check if message has attachments If yes, then update the attachments in DB if has attachments present
     *
     * @param context   A Context Object supplied to let ContentProviderOperations extract the file attachments
     * @param message   the message to extract the attachments from
     * @param mailId    the mail id in the DB needs to be added for attachment
     */
    protected void updateSingleAttachment(Context context, long mailId, Message message) {
        // Unlike updateAttachment, the decision comes from the stored mail row (has_attachments
        // equal to 1), not from the message. If there is no row, nothing happens.
        Cursor c = MailProviderClient.getMail(mailId, new String[] {
                "_id", "has_attachments" });
        try {
            if (c != null && c.moveToFirst()) {
                boolean hasAttachments = c.getInt(c.getColumnIndex("has_attachments")) == 1;
                if (hasAttachments) {
                    findAttachments(context, mailId, message);
                }
            }
        } catch(Exception ex) {
            Timber.e(ex, "updateAttachment failed ");
        } finally {
            Io.closeQuietly(c);
        }
    }

    /**
     * Parses a Message into one or several Attachments and inserts them into the database
     * @param context a Context Object supplied to let ContentProviderOperations extract the file attachments
     * @param part the bodyPart to extract the attachments from
     */
    public void findAttachments(Context context, long mailId, Part part) {
        try {

            // A part is checked both as an attachment and as a multipart container, independently.
            // An exception thrown inside a child call is caught in that call, so the parent's loop
            // goes on with the next sibling.
            if(part instanceof LocalAttachmentBodyPart) {
                saveAttachments(context, mailId, (LocalAttachmentBodyPart)part);
            }
            if(part.getBody() instanceof Multipart) {
                Multipart mp = (Multipart) part.getBody();
                for (int i = 0; i < mp.getCount(); i++) {
                    findAttachments(context, mailId, mp.getBodyPart(i));
                }
            }
        } catch (MessagingException exception) {
            Timber.w(exception, "Can't render attachments of message part." );
        }
    }

    protected void saveAttachments(Context context, long mailId, LocalAttachmentBodyPart part) throws MessagingException {
        // Parts judged to be duplicated inline attachments are not recorded at all.
        if (!part.isProbablyDuplicatedInlineAttachment()) {
            String contentType = part.getMimeType();
            String contentDisposition = part.getContentDisposition();
            String name = part.getName();
            // The extension lookup uses the part's own name, before the disposition fallback below
            // fills in a missing name.
            if ("application/octet-stream".equals(contentType)) {
                contentType = MimeUtility.getMimeTypeByExtension(name);
            }
            String attachmentStoreData = "";
            // Only the first value of this header is kept, and it is stored verbatim; it stays an
            // empty string when the header is absent.
            String[] storeDataHeader = part.getHeader("X-Android-Attachment-StoreData");
            if (storeDataHeader != null && storeDataHeader.length > 0) {
                attachmentStoreData = storeDataHeader[0];
            }
            if (name == null) {
                name = getFileNameFromContentDisposition(contentDisposition);
            }
            // A part with no name from either source gets no attachment row.
            if (name != null) {
                long attachmentSize = part.getSize();
                // 2 = body present, 1 = not downloaded yet
                int status = part.getBody() != null ? 2 : 1;
                String attachmentContentUri = null;
                String fileLocation = null;
                // With a local body, its content URI is used as the file location. Without one,
                // the location is parsed from the store data, or stays null when there is none.
                if (part.getBody() != null) {
                    attachmentContentUri = ((LocalAttachmentBody)part.getBody()).getContentUri().toString();
                    fileLocation = attachmentContentUri;
                } else if(!TextUtils.isEmpty(attachmentStoreData)) {
                    fileLocation = findAttachmentUri(attachmentStoreData);
                }
                Timber.d("saveAttachments : uri = " + fileLocation);
                // Written directly through MailProviderClient, outside any
                // MailProviderBatchOperation a caller may have open.
                MailProviderClient.addAttachment(fileLocation, null, mailId, name, contentType, attachmentSize, part.getAttachmentId(),
                        contentDisposition, attachmentStoreData, status,false, fileLocation);
            }
        }
    }

    protected String findAttachmentUri(String whereToFind) {
        String attachmentUri = null;
        // Takes the first comma-separated segment containing attachmentURI, splits it on colons,
        // drops the first and last characters of the second piece, then strips backslashes, ".."
        // and leading slashes. Example: "attachmentURI":"\/a\/b" yields "\/a\/b", then \/a\/b,
        // then /a/b, then a/b. Returns null when no segment matches.
        String[] attachmentStoreDataPart = whereToFind.split(",");
        for(String storeDataPart : attachmentStoreDataPart) {
            if(storeDataPart.contains("attachmentURI")) {
                String[] attachmentUriParts = storeDataPart.split(":");
                if ((attachmentUriParts != null) && (attachmentUriParts.length > 1)) {
                    attachmentUri = attachmentUriParts[1].substring(1, attachmentUriParts[1].length() - 1).replace("\\", "").replace("..", "");
                    //remove leading / to avoid directory traversal
                    while(attachmentUri.startsWith("/")) {
                        attachmentUri = attachmentUri.substring(1);
                    }
                    break;
                }
            }
        }
        return attachmentUri;
    }

    protected String getFileNameFromContentDisposition(String disposition) {
        return MimeUtility.getHeaderParameter(disposition, HEADER_FILENAME);
    }

    public void updateBodies(long accountId, long folderId, Map<Long,String> messagesToUpdate, LocalFolder localFolder) {
        Timber.d("updateBodies for: "+folderId+" account: "+accountId);
        // This batch carries only the last-sync time and the refreshing flag. Bodies and
        // attachments are written per message through MailProviderClient, outside the batch.
        MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
        batchOperation.start();

        FetchProfile fp = new FetchProfile();
        // Asks the local folder to load BODY so the display HTML and text have content.
        fp.add(FetchProfile.Item.BODY);

        try {
            // update last sync time
            batchOperation.updateLastSync(folderId, localFolder.getLastChecked());
            batchOperation.setRefreshingState(folderId, false);

            for (Map.Entry<Long, String> entry : messagesToUpdate.entrySet()) {
                long mailId = entry.getKey();
                final String mailUid = entry.getValue();
                // A MessagingException while loading any message stops the remaining entries and
                // skips the commit. Attachment errors are already caught inside updateAttachment.
                final LocalMessage message = localFolder.getMessage(mailUid);
                localFolder.fetch(new Message[]{message}, fp, null);

                updateMailBody(accountId, message, mailId);

                updateAttachment(context, mailId, message);
            }
            batchOperation.commit();
        } catch (MessagingException | OperationApplicationException | RemoteException e) {
            Timber.e(e,"failed to update the folder " + folderId);
        }
    }

    protected void updateMailBody(long accountId, LocalMessage message, long mailId) {
        String bodyAsHtmlForDisplaying = message.getBodyAsHtmlForDisplaying();
        boolean isFullyDownloaded = message.isSet(Flag.X_DOWNLOADED_FULL);
        // A body is written when there is displayable HTML or the message is fully downloaded. A
        // fully downloaded message with null HTML gets an empty body file.
        if (!TextUtils.isEmpty(bodyAsHtmlForDisplaying) || isFullyDownloaded) {
            if (bodyAsHtmlForDisplaying == null) {
                bodyAsHtmlForDisplaying = "";
            }
            // Each call creates a new body file. The sanitizer writes into it and reports whether
            // the HTML has images, and the stored location is the file's file: URI.
            File body = BodyFileHelper.getNewFile(MailApplication.app, accountId);

            InputStream bais = IOUtils.toInputStream(bodyAsHtmlForDisplaying);
            boolean hasImages = HtmlSanitizer.sanitizeStreamAndSaveHTMLToFile(bais, body, message.getContentTypeOfBodyForDisplaying());
            Uri bodyFileUri = Uri.fromFile(body);
            // False in the fully-downloaded, empty-HTML case, so the row records that there is no
            // HTML to show.
            boolean hasHtmlContent = !TextUtils.isEmpty(bodyAsHtmlForDisplaying);
            // body sync state: 1 = fully downloaded, 2 = partially downloaded
            MailProviderClient.updateMailBody(mailId, bodyFileUri.toString(), message.getBodyAsTextForDisplaying(),
                    message.getPreview(), isFullyDownloaded?1:2, hasImages, hasHtmlContent);
        }
    }

    /**
     * Stores a Message's body and parses its attachments into the database.
     * @param mailId mail id in the database for which the body is to be updated
     * @param message the message to extract the attachments from
     */
    public void updateSingleMailBody(final long mailId, final LocalMessage message) {
        Cursor c = null;
        try {
            // The caller passes only the mail id, so the account id comes from the stored row. If
            // the row is missing, neither body nor attachments are written. Exceptions from the
            // body write propagate; the cursor is still closed.
            c = MailProviderClient.getMail(mailId, new String[] {
                    "account_id" });
            if (c != null && c.moveToFirst()) {
                long accountId = c.getLong(c.getColumnIndex("account_id"));
                updateMailBody(accountId, message, mailId);
                updateSingleAttachment(context, mailId, message);
            }
        } finally {
            Io.closeQuietly(c);
        }
    }

    public void deleteMessage(long messageId) {
        Timber.d("deleteMessage");
        MailProviderClient.removeMail(messageId);
    }

    public void updateMessageCountsOfFolder(long folderId, int unreadMessageCount, int totalMessageCount) {
        Timber.d("UpdateUnreadCountOfFolder");
        // Both counts are passed through unchanged; unlike listFolders, special folders get no
        // unread adjustment here.
        MailProviderClient.updateFolderUnreadNumber(folderId, unreadMessageCount, totalMessageCount);
    }

    public void setFolderRefreshing(long folderId, boolean isRefreshing) {
        MailProviderClient.updateFolderCurrentlyRefreshing(folderId, isRefreshing);
    }

    public void listFolders(final String accountUid) {
        // An unknown account uid does nothing. For the account's folders, default ordering is
        // allowed when all of them are new, and store or provider failures are logged.
        Account account = Preferences.getPreferences(context).getAccount(accountUid);
        if (account != null) {
            try {
                List<? extends Folder> foldersToAdd = account.getLocalStore().getPersonalNamespaces(true);
                if (foldersToAdd != null) {
                    listFolders(account, (List<Folder>)foldersToAdd, true);
                }
            } catch (MessagingException | RemoteException | OperationApplicationException e) {
                Timber.e(e,"failed to update folders for " + account.toString());
            }
        }
    }

    public void listFolders(Account account, List<Folder> foldersToAdd, boolean applyDefaultOrderWhenAllFoldersAreNew) throws MessagingException, RemoteException, OperationApplicationException {
        List<Long> foldersToDelete = new ArrayList<>();
        List<Folder> foldersToUpdate = new ArrayList<>();
        long accountId = account.getId();
        // A negative account id makes the whole method a no-op.
        if(accountId >= 0) {

            // Store for fast access.
            final LongSparseArray<Folder> newFolderArray = new LongSparseArray<>();
            for (Folder folder : foldersToAdd) {
                newFolderArray.put(((LocalFolder) folder).getFolderUid(), folder);
            }

            // get all old folders and check if they still exist
            Cursor foldersOnDeviceCursor = null;
            try {
                foldersOnDeviceCursor = MailProviderClient.getAllFolders(accountId);

                while ((foldersOnDeviceCursor != null) && foldersOnDeviceCursor.moveToNext()) {
                    long oldFolderUid = foldersOnDeviceCursor.getLong(foldersOnDeviceCursor.getColumnIndex("uid"));
                    long oldFolderId = foldersOnDeviceCursor.getLong(foldersOnDeviceCursor.getColumnIndex("_id"));
                    String oldFolderPath = foldersOnDeviceCursor.getString(foldersOnDeviceCursor.getColumnIndex("path"));

                    // Device rows whose uid is absent from the incoming list are deleted.
                    Folder foundFolder = newFolderArray.get(oldFolderUid);

                    // If no folder with this uid exists anymore we delete it since the folder
                    // was removed on the server
                    if (foundFolder == null) {
                        foldersToDelete.add(oldFolderId);
                        continue;
                    }

                    // The caller's foldersToAdd list is mutated. A matching uid and path move the
                    // folder from add to update. A changed path deletes the old row and leaves the
                    // folder in foldersToAdd, so it is re-inserted under the new path.
                    if (foundFolder.getName().equals(oldFolderPath)) {
                        // ignore these folders
                        foldersToAdd.remove(foundFolder);
                        // update these folders
                        foldersToUpdate.add(foundFolder);
                        // folder exists nothing to do
                        newFolderArray.remove(oldFolderUid);
                    } else {
                        // if the folder path has changed
                        // remove it and recreate it
                        foldersToDelete.add(oldFolderId);
                    }
                }
            } finally {
                Io.closeQuietly(foldersOnDeviceCursor);
            }

            // toDelete and toUpdate proceed in one ContentResolver transaction
            MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
            batchOperation.start();

            for (long folderToDelete : foldersToDelete) {
                batchOperation.deleteFolder(folderToDelete);
            }

            // update existing folders contains all the old folders that still exist and not have to be deleted
            // these folders can also be just updated
            for (Folder folder : foldersToUpdate) {
                LocalFolder dbFolder = ((LocalFolder) folder);
                String displayName = FolderHelper.getDisplayableFolderName(folder.getName(), account, context);
                int folderType = FolderHelper.getFolderType(folder.getName(), account);
                int unreadMessages = FolderHelper.removeUnreadCountForSpecialFolders(folder.getUnreadMessageCount(), folderType);
                batchOperation.updateFolder(accountId, dbFolder.getFolderUid(), displayName,
                                folder.getName(), unreadMessages, folder.getFlaggedMessageCount(),
                                folder.getRemoteMessageCount(), folderType);
            }

            // Default order is used only when the caller allows it and no device row matched or
            // was deleted, that is, the device had no folder rows for this account.
            boolean forceDefaultOrder = applyDefaultOrderWhenAllFoldersAreNew && foldersToUpdate.isEmpty() && foldersToDelete.isEmpty();

            String previousSortingPath = "";
            int previousSortingDepth = 0;
            int rootUserFoldersCounter = 0;

            //add
            for (Folder folder : foldersToAdd) {
                LocalFolder dbFolder = ((LocalFolder) folder);
                String displayName = FolderHelper.getDisplayableFolderName(folder.getName(), account, context);
                int folderType = FolderHelper.getFolderType(folder.getName(), account);
                String folderServerId = dbFolder.getName();
                // Depth is the slash count. Example: "Work/Projects/Old" splits into 3 parts,
                // giving depth 2; a top-level folder has depth 0.
                int parentFolderDepth = folderServerId.split("/").length - 1;
                String folderToAddSortingPath;
                long parentFolderId = FolderHelper.PARENT_FOLDER_ID_NONE;
                String parentFolderSortingPath = null;

                // The parent is looked up among rows that are already committed. A parent added
                // earlier in this same batch is not visible yet, so parentFolderId stays
                // PARENT_FOLDER_ID_NONE and the parent sorting path stays null. The second pass
                // below links the parents afterwards.
                if (parentFolderDepth > 0) {
                    Cursor parentFolder = null;
                    try {
                        parentFolder = MailProviderClient.getFolder(accountId, folderServerId.substring(0, folderServerId.lastIndexOf("/")));
                        if (parentFolder != null && parentFolder.moveToFirst()) {
                            parentFolderId = parentFolder.getLong(parentFolder.getColumnIndex("_id"));
                            parentFolderSortingPath = parentFolder.getString(parentFolder.getColumnIndex("sorting_path"));
                        }
                    } finally {
                        Io.closeQuietly(parentFolder);
                    }
                }

                // FolderHelper adjusts the unread count by folder type before it is stored.
                int unreadMessages = FolderHelper.removeUnreadCountForSpecialFolders(folder.getUnreadMessageCount(), folderType);
                // inbox and unknown folders are always synced, others only when in the first push class
                boolean pushEnabled = folderType == FolderHelper.FOLDER_TYPE_INBOX
                        || folderType == FolderHelper.FOLDER_TYPE_UNKNOWN
                        || Folder.FolderClass.FIRST_CLASS.name().equals(dbFolder.getPushClass().name());

                // Default ordering carries state across iterations (previous path, previous depth,
                // root user folder counter), so the result depends on the order of foldersToAdd.
                // Otherwise the path comes from the parent found above.
                if (forceDefaultOrder) {
                    folderToAddSortingPath = FolderHelper.getDefaultSortingPath(folderType, parentFolderDepth, previousSortingDepth, previousSortingPath, rootUserFoldersCounter);
                    //for root user folders, increment the folder counter, so the additional sub levels can be added without compromising the path order
                    if(parentFolderDepth == 0 && folderType == FolderHelper.FOLDER_TYPE_DEFAULT) {
                        rootUserFoldersCounter++;
                    }
                    previousSortingPath = folderToAddSortingPath;
                    previousSortingDepth = parentFolderDepth;
                } else {
                    folderToAddSortingPath = FolderHelper.getSortingPath(parentFolderId, parentFolderSortingPath);
                }

                Timber.d(FolderHelper.printSortingPath(folderToAddSortingPath) + " : " + folderServerId);
                batchOperation.addFolder(accountId, dbFolder.getFolderUid(), displayName, folderServerId,
                        unreadMessages, folder.getFlaggedMessageCount(), folder.getRemoteMessageCount(),
                        folderType, pushEnabled, parentFolderId, 0, parentFolderDepth, folderToAddSortingPath);
            }

            try {
                // A failed first commit is only logged; the parent-linking pass below still runs
                // against whatever rows are in the table.
                batchOperation.commit();
            } catch (OperationApplicationException | RemoteException oae) {
                Timber.e(oae, "Failed to update folders for account " + account.toString());
            }

            // Second pass: every committed folder row of the account whose path contains "/" is
            // relinked to the row at its path minus the last segment. This covers parents that
            // were inserted in the same first batch. Example: "A/B" is linked to "A".
            MailProviderBatchOperation parentFolderUpdateBatchOperation = new MailProviderBatchOperation();
            parentFolderUpdateBatchOperation.start();

            Cursor allFolders = null;
            try {
                allFolders = MailProviderClient.getAllFolders(accountId);
                while ((allFolders != null) && allFolders.moveToNext()) {
                    String oldFolderPath = allFolders.getString(allFolders.getColumnIndex("path"));
                    long oldFolderId = allFolders.getLong(allFolders.getColumnIndex("_id"));
                    if (oldFolderPath.contains("/")) {
                        // this means that this folder must have a parent
                        // find the parent folder and add it as parent
                        String oldParentPath = oldFolderPath.substring(0, oldFolderPath.lastIndexOf("/"));
                        Cursor parentFolder = null;
                        try {
                            parentFolder = MailProviderClient.getFolder(accountId, oldParentPath);
                            if (parentFolder != null && parentFolder.moveToFirst()) {
                                long parentFolderId = parentFolder.getLong(parentFolder.getColumnIndex("_id"));
                                parentFolderUpdateBatchOperation.updateFolderParent(oldFolderId, parentFolderId);
                            }
                        } finally {
                            Io.closeQuietly(parentFolder);
                        }
                    }
                }
            } finally {
                Io.closeQuietly(allFolders);
            }
            // Unlike the first commit, failures here propagate to the caller through the declared
            // exceptions.
            parentFolderUpdateBatchOperation.commit();
        }
    }


}
