/*
 * Queues inserts, updates and deletes for the mail provider's mail and folder rows, then applies
 * them together through one ContentResolver.applyBatch call. start() must run first to create the
 * operation list. Every builder method passes its operation through add(), which throws if start()
 * was skipped. commit() sends the queued list to the provider authority and clears it, so the same
 * instance can collect the next batch. Single-row helpers address a row by its id URI, while the
 * others run a selection against the shared mail or folder URI.
 */
package com.meltarix.portal.ui.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.melletix.k9.MailApplication;

import java.util.ArrayList;

public class MailProviderBatchOperation {

    /**
     * Stays null until start() is called, and the null checks in add() and commit() rely on that;
     * start() assigns a new list, so any operations queued but not yet committed are dropped.
     */
    private ArrayList<ContentProviderOperation> batchOperations;

    public void start() {
        batchOperations = new ArrayList<>();
    }

    /**
     * Operations are applied in the order they were added, and the returned array has one result
     * per operation at the same index. If applyBatch throws, clear() is never reached, so the
     * queued operations stay in the list and a later commit() sends them again.
     */
    public ContentProviderResult[] commit() throws OperationApplicationException, RemoteException {
        if (batchOperations == null) {
            throw new RuntimeException("MailProviderBatchClient.start() needs to be called first!");
        }

        ContentResolver cr = MailApplication.app.getContentResolver();
        ContentProviderResult[] result = cr.applyBatch(MailProvider.getAuthority(MailApplication.app), batchOperations);
        // Clearing the list instead of setting it to null keeps the instance started, so add()
        // keeps working without another start().
        batchOperations.clear();
        return result;
    }

    public void add(ContentProviderOperation operation) {
        if (batchOperations == null) {
            throw new RuntimeException("MailProviderBatchClient.start() needs to be called first!");
        }

        batchOperations.add(operation);
    }

    /**
     * Reads only the _id column of the folder's mails and queues one delete per row. Nothing is
     * removed until commit() runs, and a null cursor queues nothing.
     */
    protected void removeAllMailsInFolderButNMA(long accountId, long folderId) {
        Cursor mailCursor = MailProviderClient.getAllMails(folderId, false, true, new String[]{"_id"});

        if (mailCursor != null) {
            // The finally block closes the cursor even when deleteMail throws, for example when
            // start() was never called.
            try {
                while (mailCursor.moveToNext()) {
                    long id = mailCursor.getLong(mailCursor.getColumnIndex("_id"));
                    deleteMail(id);
                }
            } finally {
                mailCursor.close();
            }
        }
    }

    /**
     * Queues one delete per row that getNMAMailsForAccount returns for the account; a null cursor
     * queues nothing, and the rows are removed only at commit().
     */
    public void removeAllNMA(long accountId){
        Cursor allNMAMails = MailProviderClient.getNMAMailsForAccount(accountId);
        if(allNMAMails != null){
            while (allNMAMails.moveToNext()){
                long nmaId = allNMAMails.getLong(allNMAMails.getColumnIndex("_id"));
                deleteMail(nmaId);
            }
        }

        if(allNMAMails != null){
            allNMAMails.close();
        }

    }

    /**
     * Derives the bodyDownloaded state, builds the column values through
     * MailProviderClient.fillMailContentValues and queues one insert against the mail URI. The two
     * false literals in that call are the same for every insert made through this overload.
     */
    public void addMail(String uid, long folderId, long accountId, String subject, String sender, String from, String replyTo, String to, String cc, String bcc, long date, String dateDateFormatted, String dateTimeFormatted, String body, String textBody, String preview, boolean hasAttachments, boolean unread, boolean forwarded, boolean answered, boolean starred, int syncStatus, String sealUri, String trustedLogo, boolean trusted, boolean isNma, boolean hasDisplayablePart,  String trustedLogoId,String trustedCheckId) {
        // 0 = nothing downloaded, 1 = completely downloaded, 2 = only text body downloaded
        int bodyDownloaded = 0;

        // Checks run in order and the first match wins. An NMA mail counts as fully downloaded (1)
        // even when body and textBody are both null. Otherwise a non-null body gives 1. Only
        // textBody gives 2, for example body null and textBody "hi". Neither gives 0.
        if (isNma) {
            bodyDownloaded = 1;
        }
        else if (body != null) {
            bodyDownloaded = 1;
        }
        else if (textBody != null) {
            bodyDownloaded = 2;
        }

        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(MailProvider.getMailUri(MailApplication.app));

        ContentValues contentValues = MailProviderClient.fillMailContentValues(uid, folderId, accountId, subject, sender, from, replyTo, to, cc, bcc, date, dateDateFormatted, dateTimeFormatted, body, textBody, preview, hasAttachments, unread, forwarded, answered, starred, syncStatus, false, sealUri, trustedLogo, trusted, false, isNma, bodyDownloaded, hasDisplayablePart,  trustedLogoId , trustedCheckId);

        operationBuilder.withValues(contentValues);

        add(operationBuilder.build());
    }

    /**
     * Inserts the caller's values exactly as given, with no bodyDownloaded derivation, so any
     * download state has to be in contentValues already.
     */
    public void addMail(ContentValues contentValues) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(MailProvider.getMailUri(MailApplication.app));
        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * The single-mail URI names the row, so no selection is needed; the delete takes effect at
     * commit().
     */
    public void deleteMail(long mailId) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newDelete(MailProvider.getSingleMailUri(MailApplication.app, mailId));
        add(operationBuilder.build());
    }

    public void updateMailUnread(long mailId, boolean unread){
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getSingleMailUri(MailApplication.app, mailId));
        ContentValues contentValues = new ContentValues();
        contentValues.put("unread", unread);
        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * Matches rows by account, folder and message uid rather than by row id. The update touches
     * every matching row, and if none match it changes nothing without raising an error. Only the
     * six flag and status columns are written; the other columns keep their values.
     */
    public void updateMail(String messageUid, long folderId, long accountId, boolean unread, boolean forwarded, boolean answered, boolean starred, int syncStatus, boolean hasAttachment){
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getMailUri(MailApplication.app));

        ContentValues contentValues = new ContentValues();
        contentValues.put("unread", unread);
        contentValues.put("starred", starred);
        contentValues.put("sync_status", syncStatus);
        contentValues.put("forwarded", forwarded);
        contentValues.put("answered", answered);
        contentValues.put("has_attachments", hasAttachment);

        // Selection arguments are bound as strings, so the numeric ids are converted with
        // String.valueOf.
        operationBuilder.withSelection("account_id=? AND folder_id=? AND uid=?", new String[]{String.valueOf(accountId), String.valueOf(folderId), messageUid});
        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * The selection has no folder_id, so a mail with this uid in any folder of the account is
     * marked read.
     */
    public void markNMAasRead(String messageUid, long accountId){
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getMailUri(MailApplication.app));

        ContentValues contentValues = new ContentValues();
        contentValues.put("unread", false);

        operationBuilder.withSelection("account_id=? AND uid=?", new String[]{String.valueOf(accountId),  messageUid});
        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * Targets the row through an _id selection on the general mail URI instead of the single-mail
     * URI that deleteMail and updateMailUnread use. hiddenType is stored as given.
     */
    public void setMessageHidden(long mailId, int hiddenType) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getMailUri(MailApplication.app));

        ContentValues contentValues = new ContentValues();
        contentValues.put("hidden", hiddenType);

        operationBuilder.withSelection("_id=?", new String[]{String.valueOf(mailId)});
        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * Writes only last_synced on the one folder row given by folderId.
     */
    public void updateLastSync(long folderId, long lastSync) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getSingleFolderUri(MailApplication.app, folderId));

        ContentValues contentValues = new ContentValues();
        contentValues.put("last_synced", lastSync);

        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * Stores messageCount as given on the one folder row.
     */
    public void updateMessageCount(long folderId, int messageCount) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getSingleFolderUri(MailApplication.app, folderId));

        ContentValues contentValues = new ContentValues();
        contentValues.put("message_count", messageCount);

        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * Sets the currently_refreshing flag for one folder. The change is visible only after
     * commit(), so setting it and clearing it in the same batch applies both back to back.
     */
    public void setRefreshingState(long folderId, boolean isRefreshing) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getSingleFolderUri(MailApplication.app, folderId));

        ContentValues contentValues = new ContentValues();
        contentValues.put("currently_refreshing", isRefreshing);

        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * Deletes the folder row through its single-folder URI. The mails in it are not touched here.
     */
    public void deleteFolder(long folderId) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newDelete(MailProvider.getSingleFolderUri(MailApplication.app, folderId));
        add(operationBuilder.build());
    }

    /**
     * Finds the folder by account and folder uid, then overwrites name, path, counts and type; the
     * uid itself stays unchanged.
     */
    public void updateFolder(long accountId, long folderUid, String displayName, String path, int unreadCount, int starredCount, int messageCount, int type) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getFolderUri(MailApplication.app));

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", displayName);
        contentValues.put("path", path);
        contentValues.put("unread_count", unreadCount);
        contentValues.put("starred_count", starredCount);
        contentValues.put("message_count", messageCount);
        contentValues.put("type", type);

        operationBuilder.withSelection("account_id=? AND uid=?", new String[]{String.valueOf(accountId), String.valueOf(folderUid)});
        operationBuilder.withValues(contentValues);

        add(operationBuilder.build());
    }

    /**
     * Works the other way round from updateFolder: it finds the folder by account and path and
     * writes a new uid. The path stays as it was, so later updateFolder calls can match this row
     * by the new uid.
     */
    public void updateFolderByPathAndSetUid(long accountId, String path, long newFolderUid, String displayName, int unreadCount, int starredCount, int messageCount, int type) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getFolderUri(MailApplication.app));

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", displayName);
        contentValues.put("uid", newFolderUid);
        contentValues.put("unread_count", unreadCount);
        contentValues.put("starred_count", starredCount);
        contentValues.put("message_count", messageCount);
        contentValues.put("type", type);

        operationBuilder.withSelection("account_id=? AND path=?", new String[]{String.valueOf(accountId), path});
        operationBuilder.withValues(contentValues);

        add(operationBuilder.build());
    }

    /**
     * Replaces only sorting_path for one folder.
     */
    public void updateFolderPosition(long folderId, String newSortingPath) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getSingleFolderUri(MailApplication.app, folderId));

        ContentValues contentValues = new ContentValues();
        contentValues.put("sorting_path", newSortingPath);

        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * Sets parent_folder_id for one folder. depth and sorting_path are not recomputed here, so
     * they keep their stored values unless the caller also queues updateFolderPosition or another
     * change.
     */
    public void updateFolderParent(long folderId, long parentFolderId) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getSingleFolderUri(MailApplication.app, folderId));

        ContentValues contentValues = new ContentValues();
        contentValues.put("parent_folder_id", parentFolderId);

        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    public void updateFolderUnreadCount(long folderId, int unreadCountDifference) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(MailProvider.getSingleFolderUri(MailApplication.app, folderId));

        ContentValues contentValues = new ContentValues();
        contentValues.put("unread_count", unreadCountDifference);

        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }

    /**
     * Inserts a complete folder row with every column taken from the arguments. parentFolderId,
     * depth and sortingPath are stored without any check against existing folders, and two calls
     * with the same account and uid queue two inserts.
     */
    public void addFolder(long accountId, long folderUid, String name, String path, int unreadCount, int starredCount, int messageCount, int type, boolean isSyncEnabled, long parentFolderId, long lastSynced, int depth, String sortingPath) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(MailProvider.getFolderUri(MailApplication.app));

        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", folderUid);
        contentValues.put("account_id", accountId);
        contentValues.put("name", name);
        contentValues.put("path", path);
        contentValues.put("unread_count", unreadCount);
        contentValues.put("starred_count", starredCount);
        contentValues.put("message_count", messageCount);
        contentValues.put("type", type);
        contentValues.put("is_sync_enabled", isSyncEnabled);
        contentValues.put("parent_folder_id", parentFolderId);
        contentValues.put("last_synced", lastSynced);
        contentValues.put("depth", depth);
        contentValues.put("sorting_path", sortingPath);

        operationBuilder.withValues(contentValues);
        add(operationBuilder.build());
    }
}
