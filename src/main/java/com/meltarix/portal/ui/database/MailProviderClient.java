/*
 * Gives static helpers that read and write accounts, folders, mails, attachments and identities
 * through the URIs MailProvider hands out, with every resolver call made through
 * MailApplication.app. Writes fill a ContentValues map keyed by column name and call insert,
 * update or delete, returning the provider's Uri or row count. Cursor-returning readers leave
 * closing to the caller, while the scalar getters read the first row and close their own cursor in
 * a finally block. Queries over many ids share convertArrayToSQLQuery, which caps the IN list at
 * SQLITE_QUERY_LENGTH_LIMIT placeholders, and caller projections pass through checkProjection so
 * columns used by the filters are present. Bulk mail deletes go through MailProviderBatchOperation
 * in the order start, deleteMail per id, commit.
 */
package com.meltarix.portal.ui.database;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melletix.k9.MailApplication;
import com.melletix.k9.helper.BodyFileHelper;
import com.meltarix.portal.android.lib.brand.Brand;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.FolderHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public final class MailProviderClient {

    /**
     * Character cap for quoted text that the String overload of addMailToDraftsOrOutbox stores in
     * the database: 800 * 1024 = 819200, so a 1,000,000-char quote is cut to its first 819200
     * chars. String.length counts UTF-16 units, not bytes.
     */
    private static final int TEXT_SIZE_LIMIT_TO_WRITE_TO_DB = 800 * 1024; //800 Kb

    /**
     * Maximal number of parameters in a sqlite query.
     */
    public static final int SQLITE_QUERY_LENGTH_LIMIT = 950;
    /**
     * Fixed column list used by getAllFoldersForUnifiedInbox. It carries last_synced and
     * message_count, which getRemoteMailCountForUnifiedInbox looks up by name, so dropping either
     * breaks that sum; path, etag and visible_limit are not in it.
     */
    public static final String[] FOLDER_PROJECTION = new String[] { "_id",
        "uid", "account_id", "name",
        "unread_count", "starred_count",
        "message_count", "type",
        "is_sync_enabled", "parent_folder_id",
        "last_synced", "sorting_path",
        "depth", "currently_refreshing"};

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private MailProviderClient() {
    }

    /**
     * Matches accounts on the uid column of the collection URI; the cursor may be empty if no
     * account has that uid, and the caller must close it.
     */
    public static Cursor getAccount(String uid) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.query(MailProvider.getAccountUri(MailApplication.app), null, "uid" + "=?",
                new String[] { uid }, null);
    }

    /**
     * Returns null instead of querying when accountId is AccountHelper.UNIFIED_ACCOUNT_ID, so
     * every caller must null-check; the scalar account getters below then fall back to their
     * defaults (false or -1).
     */
    public static Cursor getAccount(long accountId) {
        Cursor cursor = null;
        if (accountId != AccountHelper.UNIFIED_ACCOUNT_ID) {
            ContentResolver cr = MailApplication.app.getContentResolver();
            cursor = cr.query(MailProvider.getSingleAccountUri(MailApplication.app, accountId), null, null, null, null);
        }
        return cursor;
    }

    /**
     * Delegates with Brand.UNKNOWN as the stored brand.
     */
    public static Uri addAccount(String uid, String name, String description) {
        return addAccount(uid, name, description, Brand.UNKNOWN);
    }

    /**
     * Inserts one account row and returns the Uri the provider reports, which can be null if the
     * insert is rejected; brand is stored as a plain int.
     */
    public static Uri addAccount(String uid, String name, String description, int brand) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", uid);
        contentValues.put("name", name);
        contentValues.put("brand", brand);
        contentValues.put("description", description);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.insert(MailProvider.getAccountUri(MailApplication.app), contentValues);
    }

    /**
     * Deletes by uid on the collection URI and returns the deleted-row count; the long overload
     * below targets the single-account URI instead.
     */
    public static int removeAccount(String uid) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.delete(MailProvider.getAccountUri(MailApplication.app), "uid" + "=?",
                new String[] { uid });
    }

    public static int removeAccount(long accountId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.delete(MailProvider.getSingleAccountUri(MailApplication.app, accountId), null, null);
    }

    /**
     * No selection, so every account row is deleted.
     */
    public static int removeAllAccounts() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.delete(MailProvider.getAccountUri(MailApplication.app), null, null);
    }

    /**
     * No selection: every attachment row of every mail goes; the overload taking mailId limits
     * this to one mail.
     */
    public static int removeAllAttachments() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.delete(MailProvider.getAttachmentUri(MailApplication.app), null, null);
    }

    /**
     * Every account row, in the provider's default order.
     */
    public static Cursor getAllAccounts() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.query(MailProvider.getAccountUri(MailApplication.app), null, null, null, null);
    }

    /**
     * isAccountPGPEnabled reads this column back and treats only the value 1 as true.
     */
    public static int setAccountPGPEnabled(long accountId, boolean pgpEnabled) {
        Uri rowURI = MailProvider.getSingleAccountUri(MailApplication.app, accountId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("pgpenabled", pgpEnabled);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    /**
     * The first row's pgpenabled column is read as a long and only 1 counts as enabled; no row,
     * any other value, or the unified account id (for which getAccount returns null) all give
     * false.
     */
    public static boolean isAccountPGPEnabled(long accountId) {
        boolean pgpEnabled = false;
        Cursor accountCursor = null;
        try {
            accountCursor = getAccount(accountId);
            if (accountCursor != null) {
                if (accountCursor.moveToFirst()) {
                    pgpEnabled = accountCursor.getLong(
                        accountCursor.getColumnIndex("pgpenabled")) == 1;
                }
            }
        } finally {
            // Runs even if reading the column throws, so the cursor is never left open.
            Io.closeQuietly(accountCursor);
        }
        return pgpEnabled;
    }

    /**
     * Returns -1 when no row exists or for the unified account id, otherwise the stored int, e.g.
     * Brand.UNKNOWN for accounts added through the three-argument addAccount.
     */
    public static int getAccountBrand(long accountId) {
        int brand = -1;
        Cursor cursor = getAccount(accountId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    brand = cursor.getInt(cursor.getColumnIndex("brand"));
                }
            } finally {
                Io.closeQuietly(cursor);
            }
        }
        return brand;
    }

    /**
     * Writes the flag that isPGPSetupPossible reads back.
     */
    public static int setAccountPGPPossible(long accountId, boolean pgpPossible) {
        Uri rowURI = MailProvider.getSingleAccountUri(MailApplication.app, accountId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("pgppossible", pgpPossible);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    /**
     * Same pattern as isAccountPGPEnabled, reading pgppossible with getInt; only 1 counts as
     * possible.
     */
    public static boolean isPGPSetupPossible(long accountId) {
        boolean pgpPossible = false;
        Cursor accountCursor = getAccount(accountId);
        if (accountCursor != null) {
            try {
                if (accountCursor.moveToFirst()) {
                    pgpPossible =
                            (accountCursor.getInt(accountCursor.getColumnIndex("pgppossible"))
                                    == 1);
                }
            } finally {
                Io.closeQuietly(accountCursor);
            }
        }
        return pgpPossible;
    }

    /**
     * Writes the flag that isPGPKeySyncEnabled reads back.
     */
    public static int setAccountPGPKeySyncEnabled(long accountId, boolean pgpSyncEnabled) {
        Uri rowURI = MailProvider.getSingleAccountUri(MailApplication.app, accountId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("pgpkeysync", pgpSyncEnabled);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    /**
     * Only a stored 1 gives true; a missing row or the unified account id gives false.
     */
    public static boolean isPGPKeySyncEnabled(long accountId) {
        boolean pgpSyncEnabled = false;
        Cursor accountCursor = getAccount(accountId);
        if (accountCursor != null) {
            try {
                if (accountCursor.moveToFirst()) {
                    pgpSyncEnabled = (accountCursor.getInt(
                            accountCursor.getColumnIndex("pgpkeysync")) == 1);
                }
            } finally {
                Io.closeQuietly(accountCursor);
            }
        }
        return pgpSyncEnabled;
    }

    /**
     * All attachment rows whose mail_id matches, in provider order; the caller closes the cursor.
     */
    public static Cursor getAllAttachments(long mailId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "mail_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(mailId) };
        return cr.query(MailProvider.getAttachmentUri(MailApplication.app), null, where, whereArgs, null);
    }

    /**
     * The count(*) projection makes the provider return one row with one column, read as column 0.
     * A null or empty cursor gives -1, which differs from a real count of 0.
     */
    public static int getAttachmentsCount(long mailId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "mail_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(mailId) };
        String[] projection = { "count(*)" };
        Cursor cursor = cr.query(MailProvider.getAttachmentUri(MailApplication.app), projection, where, whereArgs,
                null);
        int attachmentscount = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    attachmentscount = cursor.getInt(0);
                }
            } finally {
                Io.closeQuietly(cursor);
            }
        }
        return attachmentscount;
    }

    /**
     * Both account text setters go through updateAccount, which matches by uid rather than by row
     * id.
     */
    public static int updateAccountName(String accountUid, String name) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        return updateAccount(accountUid, contentValues);
    }

    public static int updateAccountDescription(String accountUid, String description) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("description", description);
        return updateAccount(accountUid, contentValues);
    }

    /**
     * Updates the collection URI filtered by uid; returns the number of rows changed, 0 if no
     * account has that uid.
     */
    private static int updateAccount(String accountUid, ContentValues contentValues) {
        Uri rowURI = MailProvider.getAccountUri(MailApplication.app);
        String where = "uid" + "=?";
        String[] whereArgs = new String[] { accountUid };
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, where, whereArgs);
    }

    /**
     * Finds the attachment by the pair mail_id and attachment_id, unlike
     * updateAttachmentStatusById, which uses the row _id.
     */
    public static int updateAttachment(long mailId, long attachmentId, int status) {
        Uri mailUri = MailProvider.getAttachmentUri(MailApplication.app);
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        String where = "mail_id" + "=? AND " + "attachment_id"
                + "=?";
        String[] whereArgs = new String[] { String.valueOf(mailId), String.valueOf(attachmentId) };
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(mailUri, contentValues, where, whereArgs);
    }

    /**
     * Matches the attachment row by its _id and changes only status.
     */
    public static int updateAttachmentStatusById(long id, int status) {
        Uri mailUri = MailProvider.getAttachmentUri(MailApplication.app);
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        String where = "_id" + "=?";
        String[] whereArgs = new String[] { String.valueOf(id) };
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(mailUri, contentValues, where, whereArgs);
    }

    /**
     * Writes the same uri into both local_path_uri and attachment_uri, together with status, for
     * the row matched by mail_id and attachment_id.
     */
    public static int updateAttachment(long mailId, long attachmentId, String uri, int status) {
        Uri mailUri = MailProvider.getAttachmentUri(MailApplication.app);
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        contentValues.put("local_path_uri", uri);
        contentValues.put("attachment_uri", uri);
        String where = "mail_id" + "=? AND " + "attachment_id"
                + "=?";
        String[] whereArgs = new String[] { String.valueOf(mailId), String.valueOf(attachmentId) };
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(mailUri, contentValues, where, whereArgs);
    }

    /**
     * Matches by row _id and writes local_path_uri and status, leaving attachment_uri unchanged;
     * getAttachmentLocalPathUri reads this column back.
     */
    public static int updateAttachmentLocalPathURI(long id, int status, String attachmentPath) {
        Uri mailUri = MailProvider.getAttachmentUri(MailApplication.app);
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        contentValues.put("local_path_uri", attachmentPath);
        String where = "_id" + "=?";
        String[] whereArgs = new String[] { String.valueOf(id) };
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(mailUri, contentValues, where, whereArgs);
    }

    /**
     * The single-mail URI scopes the update, so no selection is passed; returns 0 when the id is
     * absent. The flag setters that follow use the same shape with other columns.
     */
    public static int updateMailUnreadState(long mailId, boolean unread) {
        Uri rowURI = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("unread", unread);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    public static int updateMailStarredState(long mailId, boolean starred) {
        Uri rowURI = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("starred", starred);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    /**
     * The int is stored unchanged in sync_status.
     */
    public static int updateMailSyncState(long mailId, int syncState) {
        Uri rowURI = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", syncState);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    public static int updateAttachmentFlag(long mailId, boolean hasAttachments) {
        Uri rowURI = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("has_attachments", hasAttachments);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    public static int updateMailAnsweredState(long mailId, boolean answered) {
        Uri rowURI = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("answered", answered);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    public static int updateMailForwardedState(long mailId, boolean forwarded) {
        Uri rowURI = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("forwarded", forwarded);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    /**
     * Replaces the mail's uid column with mailUri.
     */
    public static int updateMailUri(long mailId, String mailUri) {
        Uri rowURI = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", mailUri);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    /**
     * Only rows whose is_nma is 1 and whose uid matches get unread set to 0; a row with the same
     * uid but is_nma 0 is left alone.
     */
    public static int markNMAasRead(String nmaUID) {
        Uri rowURI = MailProvider.getMailUri(MailApplication.app);
        ContentValues contentValues = new ContentValues();
        contentValues.put("unread", 0);
        String where = "is_nma" + "=1 AND " + "uid" + "=?";
        String[] whereArgs = new String[] { nmaUID };
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, where, whereArgs);
    }

    /**
     * Writes body URI, text body, preview, download state and has_images in one update;
     * has_html_display_part keeps its stored value, which only the overload below changes.
     */
    public static int updateMailBody(long mailId, String mailBodyUri, String textBody, String preview,
            int mailBodyState, boolean hasImages) {
        Uri mailUri = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("body", mailBodyUri);
        contentValues.put("textbody", textBody);
        contentValues.put("preview", preview);
        contentValues.put("body_downloaded", mailBodyState);
        contentValues.put("has_images", hasImages);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(mailUri, contentValues, null, null);
    }

    /**
     * Same columns as the overload above plus has_html_display_part.
     */
    public static int updateMailBody(long mailId, String mailBodyUri, String textBody, String preview,
            int mailBodyState, boolean hasImages, boolean hasHtmlContent) {
        Uri mailUri = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("body", mailBodyUri);
        contentValues.put("textbody", textBody);
        contentValues.put("preview", preview);
        contentValues.put("body_downloaded", mailBodyState);
        contentValues.put("has_images", hasImages);
        contentValues.put("has_html_display_part", hasHtmlContent);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(mailUri, contentValues, null, null);
    }

    /**
     * Changes only body_downloaded; isMailBodyAvailable treats the values 0 and 2 as no body.
     */
    public static int updateMailBodyState(long mailId, int newState) {
        Uri mailUri = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("body_downloaded", newState);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(mailUri, contentValues, null, null);
    }

    /**
     * Goes through updateMailBody with a null body and hasImages false, so calling it after
     * updateMailHTMLBody clears the body URI and has_images that call wrote.
     */
    public static int updateMailTextBody(long mailId, String textBody, String preview, int mailBodyState) {
        return updateMailBody(mailId, null, textBody, preview, mailBodyState, false);
    }

    /**
     * Leaves textbody and preview untouched, unlike updateMailBody.
     */
    public static int updateMailHTMLBody(long mailId, String mailBodyUri, int mailBodyState, boolean hasImages) {
        Uri mailUri = MailProvider.getSingleMailUri(MailApplication.app, mailId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("body", mailBodyUri);
        contentValues.put("body_downloaded", mailBodyState);
        contentValues.put("has_images", hasImages);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(mailUri, contentValues, null, null);
    }

    /**
     * Single-folder URI by row id; the caller closes the cursor.
     */
    public static Cursor getFolder(long folderId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.query(MailProvider.getSingleFolderUri(MailApplication.app, folderId), null, null, null, null);
    }

    /**
     * Matches account and folder type, so an account with several folders of one type yields
     * several rows; getSpecificFolderForAccount builds the same query with its parameters in the
     * other order.
     */
    public static Cursor getFolder(long accountId, int folderType) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String[] args = new String[] { Long.toString(accountId), Integer.toString(folderType) };
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null,
                "account_id" + "=? AND " + "type" + "=?", args, null);
    }

    /**
     * Falls back to FolderHelper.DEFAULT_VISIBLE_LIMIT when the folder row is missing and when the
     * stored value is 0 or less, e.g. a stored 0 or -5 becomes the default.
     */
    public static int getFolderVisibleLimit(long folderId) {
        Cursor folderCursor = getFolder(folderId);
        int visibleLimit = FolderHelper.DEFAULT_VISIBLE_LIMIT;
        if (folderCursor != null) {
            try {
                if (folderCursor.moveToFirst()) {
                    visibleLimit =
                            folderCursor.getInt(folderCursor.getColumnIndex("visible_limit"));
                }
            } finally {
                Io.closeQuietly(folderCursor);
            }
        }
        // Checked after the cursor is closed, so it also covers the no-row path where visibleLimit
        // already holds the default.
        if (visibleLimit <= 0) {
            visibleLimit = FolderHelper.DEFAULT_VISIBLE_LIMIT;
        }
        return visibleLimit;
    }

    /**
     * Returns "" when the folder row is missing; for a present row it returns the stored etag,
     * which getString gives as null when the column is NULL.
     */
    public static String getFolderEtag(long folderId) {
        Cursor folderCursor = null;
        String eTag;
        try {
            folderCursor = getFolder(folderId);
            eTag = "";
            if (folderCursor != null) {
                if (folderCursor.moveToFirst()) {
                    eTag = folderCursor.getString(folderCursor.getColumnIndex("etag"));
                }
            }
        } finally {
            Io.closeQuietly(folderCursor);
        }
        return eTag;
    }

    /**
     * Both this and setFolderVisibleLimit route through updateFolder, so the single-folder URI
     * picks the row.
     */
    public static int setFolderEtag(long folderId, String eTag) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("etag", eTag);
        return updateFolder(folderId, contentValues);
    }

    public static int setFolderVisibleLimit(long folderId, int visibleLimit) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("visible_limit", visibleLimit);
        return updateFolder(folderId, contentValues);
    }

    /**
     * Looks a folder up by its long uid within one account; the args follow the placeholder order
     * account, uid.
     */
    public static Cursor getFolder(long accountId, long folderUid) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null,
                "account_id" + "=?" + " AND " + "uid" + "=?",
                new String[] { String.valueOf(accountId), String.valueOf(folderUid) }, null);
    }

    /**
     * Looks a folder up by full path within one account.
     */
    public static Cursor getFolder(long accountId, String folderPath) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null,
                "account_id" + "=?" + " AND " + "path" + "=?",
                new String[] { String.valueOf(accountId), folderPath }, null);
    }

    public static Cursor getSpecificFolderForAccount(int folderType, long accountId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null,
                "account_id" + "=?" + " AND " + "type" + "=?",
                new String[] { String.valueOf(accountId), String.valueOf(folderType) }, null);
    }

    /**
     * Direct children only, matched on parent_folder_id and sorted by sorting_path;
     * getAllSubfolders reaches deeper levels by path prefix.
     */
    public static Cursor getImmediateSubfolders(long parentFolderId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String[] args = new String[] { Long.toString(parentFolderId) };
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null,
                "parent_folder_id" + "=?", args, "sorting_path");
    }

    /**
     * Matches every path below folderPath at any depth. For example, for "A" it matches "A/B" and
     * "A/B/C" but not "A" itself.
     */
    public static Cursor getAllSubfolders(long accountId, String folderPath) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        // folderPath + "/" is bound twice, once inside length(?) and once as the compared value.
        // For account 7 and "A" the args are ["7", "A/", "A/"], so substr(path, 1, 2) = "A/" holds
        // for "A/B" but not for "A" or "AB". Using substr rather than LIKE keeps % and _ in folder
        // names literal.
        String[] args = new String[] { accountId + "", folderPath + "/", folderPath + "/" };
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null,
                "account_id" + "=?" + " AND " + "substr(path, 1, length(?)) = ?",
                args, "sorting_path");
    }

    /**
     * Inserts one folder row from the caller's values; visible_limit and etag are not written here
     * and are set through setFolderVisibleLimit and setFolderEtag.
     */
    public static Uri addFolder(long uid, long accountId, String name, String path, int unreadCount,
            int starredCount, int messageCount, int type, boolean isSyncEnabled, long parentFolderId, long lastSynced,
            int depth, String sortingPath) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", uid);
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
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.insert(MailProvider.getFolderUri(MailApplication.app), contentValues);
    }

    /**
     * Deletes one folder row through the single-folder URI and returns the provider's count.
     */
    public static int removeFolder(long folderId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.delete(MailProvider.getSingleFolderUri(MailApplication.app, folderId), null, null);
    }

    /**
     * No selection, so every folder of every account is deleted.
     */
    public static int removeAllFolders() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.delete(MailProvider.getFolderUri(MailApplication.app), null, null);
    }

    /**
     * All folders of one account, sorted by sorting_path; the caller closes the cursor.
     */
    public static Cursor getAllFolders(long accountId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "account_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(accountId) };
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null, where, whereArgs,
                "sorting_path");
    }

    /**
     * Across all accounts a folder qualifies if is_sync_enabled is 1 or its type is inbox or
     * unknown, so those two types are returned even with syncing off.
     */
    public static Cursor getSyncEnabledFolders() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where =
                "is_sync_enabled" + " = ?" + " OR " + "type" + " = ?"
                        + " OR " + "type" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(1), String.valueOf(FolderHelper.FOLDER_TYPE_INBOX),
                String.valueOf(FolderHelper.FOLDER_TYPE_UNKNOWN) };
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null, where, whereArgs,
                "sorting_path");
    }

    /**
     * The OR group is bracketed so the account filter applies to all three alternatives; without
     * the brackets SQL would bind AND first and let inbox or unknown folders of other accounts
     * through.
     */
    public static Cursor getSyncEnabledFolders(long accountId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "account_id" + "=?" + " AND (" + "is_sync_enabled" + "=?"
                + " OR " + "type" + " = ?" + " OR " + "type" + " = ?)";
        String[] whereArgs = new String[] { String.valueOf(accountId), String.valueOf(1),
                String.valueOf(FolderHelper.FOLDER_TYPE_INBOX), String.valueOf(FolderHelper.FOLDER_TYPE_UNKNOWN) };
        return cr.query(MailProvider.getFolderUri(MailApplication.app), null, where, whereArgs,
                "sorting_path");
    }

    /**
     * Inbox and unknown-type folders of every account, with only the FOLDER_PROJECTION columns.
     */
    public static Cursor getAllFoldersForUnifiedInbox() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "type" + " = ? OR " + "type" + " = ? ";

        String[] whereArgs = new String[] { String.valueOf(FolderHelper.FOLDER_TYPE_INBOX), String.valueOf(FolderHelper.FOLDER_TYPE_UNKNOWN) };

        return cr.query(MailProvider.getFolderUri(MailApplication.app), FOLDER_PROJECTION, where, whereArgs,
                "sorting_path");
    }

    /**
     * Reset the ETag column for all inbox folders.
     */
    public static void resetEtagForUnifiedInbox() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // Stores an empty string, the same value getFolderEtag returns for a missing folder, in
        // every inbox and unknown-type folder of every account; the row count from update is
        // discarded.
        contentValues.put("etag", "");
        String where = "type" + " = ? OR " + "type" + " = ? ";
        String[] whereArgs = new String[] { String.valueOf(FolderHelper.FOLDER_TYPE_INBOX), String.valueOf(FolderHelper.FOLDER_TYPE_UNKNOWN) };
        cr.update(MailProvider.getFolderUri(MailApplication.app), contentValues, where, whereArgs);
    }

    /**
     * Sets unread_count and message_count in a single provider call.
     */
    public static int updateFolderUnreadNumber(long folderId, int unreadCount, int remoteCount) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("unread_count", unreadCount);
        contentValues.put("message_count", remoteCount);
        return updateFolder(folderId, contentValues);
    }

    public static int updateFolderUnreadCount(long folderId, int unreadCount) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("unread_count", unreadCount);
        return updateFolder(folderId, contentValues);
    }

    public static int updateFolderStarredCount(long folderId, int starredCount) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("starred_count", starredCount);
        return updateFolder(folderId, contentValues);
    }

    public static int updateFolderMessageCount(long folderId, int count) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_count", count);
        return updateFolder(folderId, contentValues);
    }

    public static int updateFolderLastSync(long folderId, long lastSync) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("last_synced", lastSync);
        return updateFolder(folderId, contentValues);
    }

    /**
     * Sets the flag for one folder; updateUnifiedInboxRefreshing sets it on every inbox and
     * unknown-type folder at once.
     */
    public static int updateFolderCurrentlyRefreshing(long folderId, boolean isRefreshing) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("currently_refreshing", isRefreshing);
        return updateFolder(folderId, contentValues);
    }

    public static int updateFolderSyncStatus(long folderId, boolean syncEnabled) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_sync_enabled", syncEnabled);
        return updateFolder(folderId, contentValues);
    }

    /**
     * Changes only this row's path and name; subfolder rows, whose paths getAllSubfolders matches
     * by prefix, are not touched here.
     */
    public static int updateFolderPathAndName(long folderId, String newPath, String newName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("path", newPath);
        contentValues.put("name", newName);
        return updateFolder(folderId, contentValues);
    }

    /**
     * Updates every folder of type inbox or unknown across accounts and returns how many rows
     * changed.
     */
    public static int updateUnifiedInboxRefreshing(boolean isRefreshing) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("currently_refreshing", isRefreshing);
        Uri rowURI = MailProvider.getFolderUri(MailApplication.app);
        ContentResolver cr = MailApplication.app.getContentResolver();
        String[] args = new String[] { Integer.toString(FolderHelper.FOLDER_TYPE_INBOX), Integer.toString(FolderHelper.FOLDER_TYPE_UNKNOWN) };
        return cr.update(rowURI, contentValues,
                "type" + "=? OR " + "type" + "=?", args);
    }

    /**
     * Shared by the single-folder setters; the single-folder URI scopes the update, so no
     * selection is passed.
     */
    private static int updateFolder(long folderId, ContentValues contentValues) {
        Uri rowURI = MailProvider.getSingleFolderUri(MailApplication.app, folderId);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    /**
     * Plain pass-through to ContentResolver.query used by the mail lookups.
     */
    private static Cursor getMails(Uri uri, String[] projection, String where, String[] args, String sort) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.query(uri, projection, where, args, sort);
    }

    /**
     * A null projection stays null, which asks the provider for all columns. Otherwise a HashSet
     * union adds the required columns and drops duplicates but loses order, e.g. {"subject",
     * "_id"} plus {"_id"} may come back as {"_id", "subject"}, so callers must find columns by
     * name, not by position.
     */
    protected static String[] checkProjection(String[] projection, String[] whatHasToBeThere) {
        String[] requestedProjection;
        if (projection == null) {
            requestedProjection = null;
        } else {
            HashSet<String> projectionSet = new HashSet<>(Arrays.asList(projection));
            projectionSet.addAll(Arrays.asList(whatHasToBeThere));
            requestedProjection = projectionSet.toArray(new String[projectionSet.size()]);
        }
        return requestedProjection;
    }

    /**
     * Forces _id into the projection of the single-mail query.
     */
    public static Cursor getMail(long mailId, String[] projection) {
        String[] verifiedProjection = checkProjection(projection, new String[] { "_id" });
        return getMails(MailProvider.getSingleMailUri(MailApplication.app, mailId), verifiedProjection, null, null,
                null);
    }

    /**
     * Returns null for an empty id array, so callers must null-check. Example: folder 12, ids {3,
     * 5}, includeHidden false gives "_id IN (?,?) AND folder_id=? AND hidden=0" with args ["3",
     * "5", "12"]; only the first 950 ids are used.
     */
    public static Cursor getMailsForFolder(long folderId, long[] mailIds, boolean includeHidden, String[] projection) {
        Cursor cursor;
        if (mailIds.length == 0) {
            cursor = null;
        } else {
            StringBuilder selection = new StringBuilder("_id");
            ArrayList<String> args = new ArrayList<>();
            convertArrayToSQLQuery(mailIds, selection, args);
            String[] verifiedProjection;
            Uri uri;
            // The unified inbox id switches to the extended view and filters on type 0 or 6; those
            // args are added after the id args so they line up with their placeholders.
            if (folderId == FolderHelper.UNIFIED_INBOX_FOLDER_ID) {
                verifiedProjection = checkProjection(projection, new String[] { "_id",
                        "type", "hidden" });
                uri = MailProvider.getMailExtendedViewUri(MailApplication.app);
                selection.append(" AND (");
                selection.append("type");
                selection.append("= ?  OR ");
                selection.append("type");
                selection.append(" = ?");
                selection.append(")");
                args.add(Long.toString(0L));
                args.add(Long.toString(6L));
            } else {
                verifiedProjection = checkProjection(projection, new String[] { "_id",
                        "folder_id", "hidden" });
                uri = MailProvider.getMailUri(MailApplication.app);
                selection.append(" AND ");
                selection.append("folder_id");
                selection.append("=?");
                args.add(Long.toString(folderId));
            }
            // hidden=0 is written into the SQL, so it adds no placeholder and no arg.
            if (!includeHidden) {
                selection.append(" AND ").append("hidden").append("=0");
            }
            cursor = getMails(uri, verifiedProjection, selection.toString(), args.toArray(new String[args.size()]), null);
        }
        return cursor;
    }

    /**
     * Finds a mail by folder and uid; the args must stay in the placeholder order folder_id, uid.
     */
    public static Cursor getMail(long folderId, String mailUid, String[] projection) {
        String[] verifiedProjection = checkProjection(projection, new String[] { "_id",
                "folder_id", "uid" });
        String[] args = new String[] { String.valueOf(folderId), mailUid };
        return getMails(MailProvider.getMailUri(MailApplication.app), verifiedProjection,
                "folder_id" + "=? AND " + "uid" + "=?", args, null);
    }

    /**
     * Returns only _id and account_uid, read from the extended view, which is where the
     * account_uid filter applies.
     */
    public static Cursor getMailsForAccount(String accountUid) {
        return getMails(MailProvider.getMailExtendedViewUri(MailApplication.app),
                new String[] { "_id", "account_uid" },
                "account_uid" + "=?", new String[] { accountUid }, null);
    }

    /**
     * One row from the extended view matched by _id, with _id forced into the projection.
     */
    public static Cursor getMailExtended(long mailId, String[] projection) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String[] args = new String[] { Long.toString(mailId) };
        return cr.query(MailProvider.getMailExtendedViewUri(MailApplication.app),
                checkProjection(projection, new String[] { "_id" }),
                "_id" + "=?", args, null);
    }

    /**
     * No sort order, so rows come in provider order, not the order of mailIds.
     */
    public static Cursor getMailsExtended(long[] mailIds, String[] projection) {
        return getMailsExtended(mailIds, projection, null);
    }

    /**
     * Null for an empty array; otherwise one IN query capped by convertArrayToSQLQuery, so 1000
     * ids give a cursor over at most the first 950.
     */
    public static Cursor getMailsExtended(long[] mailIds, String[] projection, String sortOrder) {
        Cursor cursor;
        if (mailIds.length == 0) {
            cursor = null;
        } else {
            ContentResolver cr = MailApplication.app.getContentResolver();
            StringBuilder selection = new StringBuilder("_id");
            ArrayList<String> args = new ArrayList<>(mailIds.length);
            convertArrayToSQLQuery(mailIds, selection, args);
            cursor = cr.query(MailProvider.getMailExtendedViewUri(MailApplication.app),
                    checkProjection(projection, new String[] { "_id" }), selection.toString(),
                    args.toArray(new String[args.size()]), sortOrder);
        }
        return cursor;
    }

    /**
     * Lists rows whose hidden column is 1: for the unified inbox id through the extended view
     * across inbox and unknown-type folders, otherwise within one folder of the mail table. The
     * projection gains every column the filter names.
     */
    public static Cursor getSwipedMails(long folderId, String[] projection) {
        String[] verifiedProjection;
        String selection;
        String[] selectionArgs;
        Uri mailUri;
        if (folderId == FolderHelper.UNIFIED_INBOX_FOLDER_ID) {
            verifiedProjection = checkProjection(projection,
                    new String[] { "_id", "hidden",
                            "type" });
            selection = "hidden" + "=?" + " AND " + "type"
                    + " IN (?,?)";
            // Three args for three placeholders: hidden=1 first, then the two types that fill IN
            // (?,?).
            selectionArgs = new String[] { String.valueOf(1), String.valueOf(FolderHelper.FOLDER_TYPE_INBOX), String.valueOf(FolderHelper.FOLDER_TYPE_UNKNOWN) };
            mailUri = MailProvider.getMailExtendedViewUri(MailApplication.app);
        } else {
            verifiedProjection = checkProjection(projection,
                    new String[] { "_id", "hidden",
                            "folder_id" });
            selection = "folder_id" + "=?" + " AND " + "hidden"
                    + "=?";
            selectionArgs = new String[] { String.valueOf(folderId), String.valueOf(1) };
            mailUri = MailProvider.getMailUri(MailApplication.app);
        }
        return getMails(mailUri, verifiedProjection, selection, selectionArgs, null);
    }

    /**
     * Retrieve the latest visible, non-NMA mails from the inbox folders of all accounts.
     */
    public static Cursor getInboxMailsWithoutAds() {
        // The type pair is bracketed so it does not absorb the hidden and is_nma conditions. The
        // limit rides inside the sort string, giving "date DESC LIMIT 25", so only the 25 newest
        // rows come back.
        String selection = "( " + "type" + " = ? OR " + "type"
                + " = ? ) AND " + "hidden" + " = ? AND " + "is_nma"
                + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(FolderHelper.FOLDER_TYPE_INBOX),
                                                String.valueOf(FolderHelper.FOLDER_TYPE_UNKNOWN),
                                                String.valueOf(0),
                                                "0" };
        return MailApplication.app.getContentResolver()
                .query(MailProvider.getMailExtendedViewUri(MailApplication.app), null, selection, selectionArgs,
                        "date" + " DESC LIMIT "
                                + 25);
    }

    /**
     * Retrieve the latest visible, non-NMA mails in a folder of an account.
     */
    public static Cursor getMailsForFolder(long folderId, long accountId) {

        // Same filters and 25-row limit as getInboxMailsWithoutAds, but for one folder of one
        // account; is_nma and hidden are both bound as "0".
        String selection = "folder_id" + " = ? AND " + "account_id"
                + " = ? AND " + "is_nma" + " = ? AND " + "hidden" + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(folderId), String.valueOf(accountId), "0",
                String.valueOf(0) };

        return getMails(MailProvider.getMailExtendedViewUri(MailApplication.app), null, selection, selectionArgs,
                "date" + " DESC LIMIT " + 25);
    }

    /**
     * Fills the values with showPictures false and bodyDownloaded 0, then inserts into the mail
     * table; returns the new row's Uri or null if the provider rejects it.
     */
    public static Uri addMail(String uid, long folderId, long accountId, String subject, String sender, String from,
            String replyTo, String to, String cc, String bcc, long date, String dateDateFormatted,
            String dateTimeFormatted, String body, String textBody, String preview, boolean hasAttachments,
            boolean unread, boolean forwarded, boolean answered, boolean starred, int syncStatus, boolean hidden,
            String sealUri, String trustedLogo, boolean trusted, boolean isNma, boolean hasDisplayablePart,
            String trustedLogoId, String trustedCheckId) {

        ContentValues contentValues = fillMailContentValues(uid, folderId, accountId, subject, sender, from, replyTo, to,
                cc, bcc, date, dateDateFormatted, dateTimeFormatted, body, textBody, preview, hasAttachments, unread,
                forwarded, answered, starred, syncStatus, hidden, sealUri, trustedLogo, trusted, false, isNma,
                0, hasDisplayablePart, trustedLogoId, trustedCheckId);

        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.insert(MailProvider.getMailUri(MailApplication.app), contentValues);
    }

    /**
     * Writes data to a new body file for the account and returns its Uri, or null (and no file)
     * when the write fails.
     */
    public static Uri saveFile(Context context, String data, long accountId) {
        // BodyFileHelper picks the new file for the account.
        File newFile = BodyFileHelper.getNewFile(context, accountId);
        // try-with-resources closes the stream before the catch block runs, so the partial file is
        // already closed when it is deleted.
        try (FileOutputStream outputStream = new FileOutputStream(newFile)) {
            IOUtils.write(data, outputStream);
        } catch (IOException e) {
            Timber.e(e, "Error storing body in file");
            newFile.delete();
            return null;
        }
        // Uri.fromFile gives a file-scheme Uri that addMailToDraftsOrOutbox stores as the body
        // column.
        return Uri.fromFile(newFile);
    }

    public static Uri addMailToDraftsOrOutbox(String fileContent, long folderId, long accountId, String subject,
            String sender, String from, String to, String cc, String bcc, long date, String dateDateFormatted,
            String dateTimeFormatted, String signature, String quotedText, String preview, boolean hasAttachments,
            boolean unread, boolean starred, int syncStatus, boolean hidden, String pgpType) {

        // The body file is written first; if that fails null comes back and no mail row is
        // inserted.
        Uri uriWithProtocol = saveFile(MailApplication.app, fileContent, accountId);
        if (uriWithProtocol == null) {
            return null;
        }
        String bodyUri = uriWithProtocol.toString();
        // Null or empty quotedText is stored as it is; longer text is cut to
        // TEXT_SIZE_LIMIT_TO_WRITE_TO_DB chars before it reaches the quotedBody column.
        if (!TextUtils.isEmpty(quotedText)) {
            if (quotedText.length() > TEXT_SIZE_LIMIT_TO_WRITE_TO_DB) {
                quotedText = quotedText.substring(0, TEXT_SIZE_LIMIT_TO_WRITE_TO_DB);
            }
        }

        // The row's uid is "K9LOCAL:" followed by the file's last path segment, its body column
        // holds the full Uri string, and bodyDownloaded is fixed at 1.
        ContentValues contentValues = fillMailContentValuesForDraftOrOutbox(
                "K9LOCAL:" + uriWithProtocol.getLastPathSegment(), folderId, accountId, subject,
                sender, from, to, cc, bcc, date, dateDateFormatted, dateTimeFormatted, bodyUri, signature, quotedText,
                preview, hasAttachments, unread, starred, syncStatus, hidden, 1, pgpType);

        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.insert(MailProvider.getMailUri(MailApplication.app), contentValues);
    }

    /**
     * Uses an existing body file Uri instead of writing one, and null gives null. Unlike the
     * String overload, quotedText is stored without truncation.
     */
    public static Uri addMailToDraftsOrOutbox(Uri uriFromFile, long folderId, long accountId, String subject,
            String sender, String from, String to, String cc, String bcc, long date, String dateDateFormatted,
            String dateTimeFormatted, String signature, String quotedText, String preview, boolean hasAttachments,
            boolean unread, boolean starred, int syncStatus, boolean hidden, String pgpType) {

        if (uriFromFile == null) {
            return null;
        }
        String bodyUri = uriFromFile.toString();
        ContentValues contentValues = fillMailContentValuesForDraftOrOutbox(
                "K9LOCAL:" + uriFromFile.getLastPathSegment(), folderId, accountId, subject,
                sender, from, to, cc, bcc, date, dateDateFormatted, dateTimeFormatted, bodyUri, signature, quotedText,
                preview, hasAttachments, unread, starred, syncStatus, hidden, 1, pgpType);

        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.insert(MailProvider.getMailUri(MailApplication.app), contentValues);
    }

    /**
     * One account's mails newer than lastChecked in folders with sync enabled or of type 0 or 6,
     * limited to unread rows with is_nma 0, newest first. The date test is strictly greater, so a
     * mail dated exactly lastChecked is left out.
     */
    public static Cursor getNewMailsInSyncedFolder(String accountUid, long lastChecked) {
        ContentResolver contentResolver = MailApplication.app.getContentResolver();
        return contentResolver.query(MailProvider.getMailExtendedViewUri(MailApplication.app), null,
                "account_uid" + " = ? AND (" + "is_sync_enabled"
                        + " = 1 OR " + "type"
                        + " = 0 OR " + "type" + " = 6 ) AND " + "date" + " > ? AND "
                        + "unread" + " = 1 AND " + "is_nma" + " = 0",
                new String[] { accountUid, String.valueOf(lastChecked) }, "date" + " DESC");
    }

    /**
     * Finds rows by uid, folder and account and deletes only the first match through its
     * single-mail URI; returns 0 when none match. The args array follows the placeholder order
     * uid, folder, account.
     */
    public static int removeMail(long accountId, long folderId, String messageUid) {
        Cursor mailCursor = null;
        try {
            String[] projection = new String[] { "_id", "folder_id",
                    "uid", "_id" };
            String[] args = new String[] { messageUid, String.valueOf(folderId), String.valueOf(accountId) };
            mailCursor = getMails(MailProvider.getMailUri(MailApplication.app), projection,
                    "uid" + "=? AND " + "folder_id" + "=?" + " AND "
                            + "account_id" + "=?",
                    args, null);

            // A null cursor and an empty one both fall to the else branch and return 0; the
            // finally block still closes the cursor.
            if (mailCursor != null && mailCursor.moveToNext()) {
                long id = mailCursor.getLong(mailCursor.getColumnIndex("_id"));
                ContentResolver cr = MailApplication.app.getContentResolver();
                return cr.delete(MailProvider.getSingleMailUri(MailApplication.app, id), null, null);
            } else {
                return 0;
            }
        } finally {
            Io.closeQuietly(mailCursor);
        }
    }

    /**
     * Negative ids return 0 without calling the provider.
     */
    public static int removeMail(long id) {
        if (id >= 0) {
            ContentResolver cr = MailApplication.app.getContentResolver();
            return cr.delete(MailProvider.getSingleMailUri(MailApplication.app, id), null, null);
        } else {
            return 0;
        }
    }

    /**
     * Collects every mail of the folder with is_nma 0, hidden ones included, and deletes them in
     * one batch: start, deleteMail per _id, commit. For the unified inbox id, getAllMails selects
     * by type 0 or 6 instead of folder_id, so the batch then covers those mails of every account.
     */
    public static int removeAllMailsForFolder(long folderId) {
        Cursor mailCursor = null;
        ContentProviderResult[] results = new ContentProviderResult[0];
        try {
            mailCursor = getAllMails(folderId, false/* do not include nma */, true, null);
            if (mailCursor != null) {
                try {
                    MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
                    batchOperation.start();
                    while (mailCursor.moveToNext()) {
                        long id = mailCursor.getLong(mailCursor.getColumnIndex("_id"));
                        batchOperation.deleteMail(id);
                    }
                    results = batchOperation.commit();
                } catch (OperationApplicationException | RemoteException e) {
                    Timber.e(e, "remove mails for folder fail");
                }
            }

            // The length of commit's result array; it stays 0 for a null cursor or after a logged
            // commit failure.
            return results.length;
        } finally {
            Io.closeQuietly(mailCursor);
        }
    }

    /**
     * Matches on uid alone, without checking is_nma, and deletes only the first row found; returns
     * 0 when nothing matches.
     */
    public static int removeNMAMail(String nmaUid) {
        String[] projection = new String[] { "_id", "uid" };
        String[] args = new String[] { nmaUid };
        Cursor nmaCursor = null;
        try {
            nmaCursor = getMails(MailProvider.getMailUri(MailApplication.app), projection,
                    "uid" + "=?", args, null);
            if (nmaCursor != null && nmaCursor.moveToNext()) {
                long id = nmaCursor.getLong(nmaCursor.getColumnIndex("_id"));
                ContentResolver cr = MailApplication.app.getContentResolver();
                return cr.delete(MailProvider.getSingleMailUri(MailApplication.app, id), null, null);
            }
        } finally {
            Io.closeQuietly(nmaCursor);
        }
        return 0;
    }

    /**
     * getAllNMAMails returns only rows with hidden = 0, so hidden is_nma rows are not in this
     * batch. A null cursor still runs an empty start and commit. Returns commit's result count, or
     * 0 after a logged exception.
     */
    public static int removeAllNMAMail() {
        ContentProviderResult[] results = new ContentProviderResult[0];
        Cursor allNMAMails = null;
        try {
            allNMAMails = MailProviderClient.getAllNMAMails();
            MailProviderBatchOperation batchOperation = new MailProviderBatchOperation();
            batchOperation.start();
            while (allNMAMails != null && allNMAMails.moveToNext()) {
                long id = allNMAMails.getLong(allNMAMails.getColumnIndex("_id"));
                batchOperation.deleteMail(id);
            }
            results = batchOperation.commit();
        } catch (RemoteException | OperationApplicationException e) {
            Timber.e(e, "Remove all NMA failed");
        } finally {
            Io.closeQuietly(allNMAMails);
        }
        return results.length;
    }

    /**
     * Sets hidden to hiddenType for one row by _id on the collection URI; getSwipedMails lists
     * rows where it is 1, and the list queries with a hidden = 0 filter skip every other value.
     */
    public static int setMessageHidden(long mailId, int hiddenType) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("hidden", hiddenType);
        return cr.update(MailProvider.getMailUri(MailApplication.app), cv, "_id" + "=?",
                new String[] { String.valueOf(mailId) });
    }

    /**
     * Same update for many ids, capped at the first 950 by convertArrayToSQLQuery. An empty array
     * builds "_id IN ()", which matches no rows in SQLite.
     */
    public static int setMessageHidden(long[] mailIds, int hiddenType) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("hidden", hiddenType);
        StringBuilder selection = new StringBuilder("_id");
        ArrayList<String> args = new ArrayList<>(mailIds.length);
        convertArrayToSQLQuery(mailIds, selection, args);

        return cr.update(MailProvider.getMailUri(MailApplication.app), cv, selection.toString(),
                args.toArray(new String[args.size()]));
    }

    /**
     * Sets the show_pictures flag of one mail through its single-mail URI.
     */
    public static int setShowPicturesForMail(long mailId, boolean showpictures) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("show_pictures", showpictures);
        return cr.update(MailProvider.getSingleMailUri(MailApplication.app, mailId), cv, null, null);
    }

    /**
     * Deletes every mail row through one batch of per-id deletes; a failure is logged at info
     * level and nothing is returned, so the caller gets no count or error.
     */
    public static void removeAllMails() {
        Cursor allMailsCursor = null;
        try {
            allMailsCursor = getMails(MailProvider.getMailUri(MailApplication.app),
                    new String[] { "_id" }, null, null, null);
            MailProviderBatchOperation operation = new MailProviderBatchOperation();
            operation.start();
            while (allMailsCursor != null && allMailsCursor.moveToNext()) {
                long id = allMailsCursor.getLong(allMailsCursor.getColumnIndex("_id"));
                operation.deleteMail(id);
            }
            operation.commit();
        } catch (RemoteException | OperationApplicationException e) {
            Timber.i(e, "Ignored exception while removing all mails");
        } finally {
            Io.closeQuietly(allMailsCursor);
        }
    }

    /**
     * Builds the filter piece by piece, putting " AND " before a piece only when the filter
     * already holds text. Example: includeNma false, includeHidden false, folder 12 gives
     * "is_nma=? AND hidden=? AND folder_id=?" with args ["0", "0", "12"]; the unified inbox id
     * replaces the last piece with "(type=? OR type=?)" and args "0", "6". Rows come from the
     * extended view, newest first.
     */
    public static Cursor getAllMails(long folderId, boolean includeNma, boolean includeHidden, String[] projection) {
        ContentResolver cr = MailApplication.app.getContentResolver();

        StringBuilder where = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<>();
        String[] projectionNonNull = projection;
        // A non-null projection gains every column this method filters or sorts on; null stays
        // null and returns all columns.
        if (projection != null) {
            HashSet<String> projectionSet = new HashSet<>(Arrays.asList(projection));
            projectionSet.add("is_nma");
            projectionSet.add("hidden");
            projectionSet.add("type");
            projectionSet.add("account_id");
            projectionSet.add("folder_id");
            projectionSet.add("date");
            projectionNonNull = projectionSet.toArray(new String[projectionSet.size()]);
        }

        if (!includeNma) {
            where.append("is_nma").append("=?");
            whereArgs.add("0");
        }

        if (!includeHidden) {
            // The three filter pieces are optional in turn, so each checks for earlier text to
            // avoid a leading " AND ".
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("hidden").append("=?");
            whereArgs.add("0");
        }

        // The folder piece is always present, so the final filter is never empty.
        if (FolderHelper.UNIFIED_INBOX_FOLDER_ID == folderId) {
            if (where.length() > 0) {
                where.append(" AND ");
            }

            where.append("(").append("type").append("=?").append(" OR ").append("type")
                    .append("=?").append(")");
            whereArgs.add("0");
            whereArgs.add("6");
        } else {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("folder_id").append("=?");
            whereArgs.add(String.valueOf(folderId));
        }
        Uri uri = MailProvider.getMailExtendedViewUri(MailApplication.app);

        return cr.query(uri, projectionNonNull, where.toString(), whereArgs.toArray(new String[whereArgs.size()]),
                "date" + " DESC");
    }

    /**
     * Get mail count for all folders with unified inbox type and unified-inbox-specific (cross-account)
     * folders. Returns {@link Integer#MAX_VALUE} if there is any inbox folder that hasn't been synced yet for the first
     * time.
     *
     * @return Total number of mails on the server.
     */
    public static int getRemoteMailCountForUnifiedInbox() {
        Cursor allFolders = null;
        try {
            allFolders = getAllFoldersForUnifiedInbox();
            // Example: three inbox folders with message_count 10, 20 and 5, all synced, give 35.
            int remoteCount = 0;
            while (allFolders != null && allFolders.moveToNext()) {
                long lastSynced =
                        allFolders.getLong(allFolders.getColumnIndex("last_synced"));
                // A single never-synced folder ends the loop with Integer.MAX_VALUE at once; the
                // finally block still closes the cursor.
                if (lastSynced == 0) {
                    return Integer.MAX_VALUE;
                } else {
                    remoteCount += allFolders.getInt(
                            allFolders.getColumnIndex("message_count"));
                }
            }
            return remoteCount;
        } finally {
            Io.closeQuietly(allFolders);
        }
    }

    /**
     * Visible is_nma mails of one account with MailProvider.MAIL_LIST_PROJECTION; the account and
     * is_nma conditions are bracketed together behind hidden = 0.
     */
    public static Cursor getNMAMailsForAccount(long accountId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "hidden = 0" + " AND ("
                + "account_id" + " = ? AND "
                + "is_nma" + " = 1)";
        String[] whereArgs = new String[] { String.valueOf(accountId) };
        return cr.query(MailProvider.getMailExtendedViewUri(MailApplication.app), MailProvider.MAIL_LIST_PROJECTION,
                where, whereArgs, null);
    }

    /**
     * Visible is_nma mails of every account; all filter values are literals, so no args are bound.
     */
    public static Cursor getAllNMAMails() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "hidden = 0" + " AND " + "is_nma" + " = 1";
        return cr.query(MailProvider.getMailExtendedViewUri(MailApplication.app), MailProvider.MAIL_LIST_PROJECTION,
                where, null, null);
    }

    /**
     * Values for a draft or outbox row: is_nma is forced to false, body gets the file Uri,
     * signature and quotedBody are stored apart, and reply_to_column, textbody and the seal and
     * trusted columns are not set. from and to go to from_column and to_column.
     */
    public static ContentValues fillMailContentValuesForDraftOrOutbox(final String uid, long folderId, long accountId,
            final String subject, String sender, String from, final String to, final String cc, final String bcc,
            long date, String dateDateFormatted, final String dateTimeFormatted, String bodyFileUri,
            String signature, String quotedMailBody, String preview, boolean hasAttachments,
            boolean unread, boolean starred, int syncStatus, boolean hidden, int bodyDownloaded, String pgp) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("uid", uid);
        contentValues.put("folder_id", folderId);
        contentValues.put("account_id", accountId);
        contentValues.put("subject", subject);
        contentValues.put("sender", sender);
        contentValues.put("from_column", from);

        contentValues.put("to_column", to);
        contentValues.put("cc", cc);
        contentValues.put("bcc", bcc);
        contentValues.put("date", date);
        contentValues.put("date_date_formatted", dateDateFormatted);
        contentValues.put("date_time_formatted", dateTimeFormatted);
        contentValues.put("body", bodyFileUri);
        contentValues.put("signature", signature);
        contentValues.put("quotedBody", quotedMailBody);
        contentValues.put("preview", preview);
        contentValues.put("has_attachments", hasAttachments);
        contentValues.put("is_nma", false);
        contentValues.put("unread", unread);
        contentValues.put("starred", starred);
        contentValues.put("sync_status", syncStatus);
        contentValues.put("hidden", hidden);
        contentValues.put("body_downloaded", bodyDownloaded);
        contentValues.put("pgpType", pgp);

        return contentValues;
    }

    /**
     * Values for a received mail, one column per argument: from goes to from_column, replyTo to
     * reply_to_column and to to to_column. addMail uses it with showPictures false and
     * bodyDownloaded 0.
     */
    public static ContentValues fillMailContentValues(final String uid, long folderId, long accountId,
            final String subject, String sender, String from, String replyTo, final String to, final String cc,
            final String bcc, long date, String dateDateFormatted, final String dateTimeFormatted, String body,
            String textBody, String preview, boolean hasAttachments, boolean unread, boolean forwarded,
            boolean answered, boolean starred, int syncStatus, boolean hidden, String sealUri, String trustedLogo,
            boolean trusted, boolean showPictures, boolean isNma, int bodyDownloaded, boolean hasDisplayableParts,
            String trustedLogoId, String trustedCheckId) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("uid", uid);
        contentValues.put("folder_id", folderId);
        contentValues.put("account_id", accountId);
        contentValues.put("subject", subject);
        contentValues.put("sender", sender);
        contentValues.put("from_column", from);
        contentValues.put("reply_to_column", replyTo);
        contentValues.put("to_column", to);
        contentValues.put("cc", cc);
        contentValues.put("bcc", bcc);
        contentValues.put("date", date);
        contentValues.put("date_date_formatted", dateDateFormatted);
        contentValues.put("date_time_formatted", dateTimeFormatted);
        contentValues.put("body", body);
        contentValues.put("preview", preview);
        contentValues.put("textbody", textBody);
        contentValues.put("has_attachments", hasAttachments);
        contentValues.put("unread", unread);
        contentValues.put("forwarded", forwarded);
        contentValues.put("answered", answered);
        contentValues.put("starred", starred);
        contentValues.put("sync_status", syncStatus);
        contentValues.put("hidden", hidden);
        contentValues.put("seal_uri", sealUri);
        contentValues.put("trusted_logo", trustedLogo);
        contentValues.put("trusted_logo_id", trustedLogoId);
        contentValues.put("trusted_check_id", trustedCheckId);
        contentValues.put("trusted", trusted);
        contentValues.put("show_pictures", showPictures);
        contentValues.put("is_nma", isNma);
        contentValues.put("body_downloaded", bodyDownloaded);
        contentValues.put("has_html_display_part", hasDisplayableParts);

        return contentValues;
    }

    /**
     * Short form with no attachment or temporary URI, not inline, and no local path.
     */
    public static Uri addAttachment(long mailId, String name, String contentType, long size, long attachmentId,
            String contentDisposition, String attachmentStoreData, int status) {
        return addAttachment(null, null, mailId, name, contentType, size, attachmentId, contentDisposition,
                             attachmentStoreData, status, false, null);
    }

    /**
     * contentDisposition is written to the content_description column; returns the inserted row's
     * Uri or null.
     */
    public static Uri addAttachment(String attachmentUri, String tempAttachmentUri, long mailId,
            String name, String contentType, long size, long attachmentId, String contentDisposition,
            String attachmentStoreData, int status, boolean isInline, String localPathUri) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("mail_id", mailId);
        contentValues.put("name", name);
        contentValues.put("content_type", contentType);
        contentValues.put("size", size);
        contentValues.put("attachment_id", attachmentId);
        contentValues.put("content_description", contentDisposition);
        contentValues.put("android_store_data", attachmentStoreData);
        contentValues.put("status", status);
        contentValues.put("attachment_uri", attachmentUri);
        contentValues.put("temporary_attachment_uri", tempAttachmentUri);
        contentValues.put("inline", isInline);
        contentValues.put("local_path_uri", localPathUri);

        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.insert(MailProvider.getAttachmentUri(MailApplication.app), contentValues);
    }

    /**
     * Deletes only the attachment rows of the given mail.
     */
    public static int removeAllAttachments(long mailId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "mail_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(mailId) };
        return cr.delete(MailProvider.getAttachmentUri(MailApplication.app), where, whereArgs);
    }

    /**
     * All identities grouped by account; within each account rows with a higher
     * defaultSenderAddress come first because that column sorts descending.
     */
    public static Cursor getAllIdentities() {
        ContentResolver cr = MailApplication.app.getContentResolver();
        Uri identitiesUri = MailProvider.getIdentitiesUri(MailApplication.app);
        return cr.query(identitiesUri, null, null, null,
                "account_id" + " ASC, "
                        + "defaultSenderAddress" + " DESC");
    }

    /**
     * A null or empty filter returns every identity of the account. Otherwise each address adds
     * "email = ? COLLATE NOCASE OR " and a lowercased arg. Example: account 5 and {"Ab"} give
     * "account_id = ? AND (email = ? COLLATE NOCASE )" with args ["5", "ab"]. Lowercasing with
     * Locale.US keeps the args the same on every device locale.
     */
    public static Cursor getAllIdentitiesForAccount(final long accountId, final Set<String> filterByMail) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        Uri identitiesUri = MailProvider.getIdentitiesUri(MailApplication.app);
        String where;
        String[] whereArgs;

        if (filterByMail == null || filterByMail.size() < 1) {
            where = "account_id" + " = ?";
            whereArgs = new String[] { String.valueOf(accountId) };
        } else {
            List<String> whereArgsList = new ArrayList<>();
            whereArgsList.add(String.valueOf(accountId));
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("account_id");
            whereBuilder.append(" = ? AND (");
            for (String mail : filterByMail) {
                whereBuilder.append("email");
                whereBuilder.append(" = ? COLLATE NOCASE OR ");
                whereArgsList.add(mail.toLowerCase(Locale.US));
            }
            // drop the trailing "OR "
            whereBuilder.setLength(whereBuilder.length() - 3);
            // Closes the bracket opened after "account_id = ? AND ", so the OR chain cannot leak
            // past the account filter.
            whereBuilder.append(")");
            whereArgs = whereArgsList.toArray(new String[whereArgsList.size()]);
            where = whereBuilder.toString();
        }

        return cr.query(identitiesUri, null, where, whereArgs,
                "defaultSenderAddress" + " DESC");
    }

    /**
     * Inserts one identity; defaultSender and defaultReceiver land in defaultSenderAddress and
     * defaultReceiverAddress.
     */
    public static Uri addIdentity(long accountId, String uri, String localpart, String domain, String personal,
            String type, String email, String signature, boolean locked, boolean pgpEnabled, boolean defaultSender,
            boolean defaultReceiver) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("uri", uri);
        contentValues.put("account_id", accountId);
        contentValues.put("localpart", localpart);
        contentValues.put("domain", domain);
        contentValues.put("personal", personal);
        contentValues.put("type", type);
        contentValues.put("email", email);
        contentValues.put("locked", locked);
        contentValues.put("pgpEnabled", pgpEnabled);
        contentValues.put("defaultReceiverAddress", defaultReceiver);
        contentValues.put("defaultSenderAddress", defaultSender);
        contentValues.put("signature", signature);
        ContentResolver cr = MailApplication.app.getContentResolver();

        return cr.insert(MailProvider.getIdentitiesUri(MailApplication.app), contentValues);
    }

    /**
     * Rewrites every editable column of the identity with row _id through the collection URI; the
     * uri and account_id columns keep their values.
     */
    public static int updateIdentity(long id, String localpart, String domain, String personal, String type,
            String email, String signature, boolean locked, boolean pgpEnabled, boolean defaultSender,
            boolean defaultReceiver) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("localpart", localpart);
        contentValues.put("domain", domain);
        contentValues.put("personal", personal);
        contentValues.put("type", type);
        contentValues.put("email", email);
        contentValues.put("locked", locked);
        contentValues.put("pgpEnabled", pgpEnabled);
        contentValues.put("defaultReceiverAddress", defaultReceiver);
        contentValues.put("defaultSenderAddress", defaultSender);
        contentValues.put("signature", signature);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(MailProvider.getIdentitiesUri(MailApplication.app), contentValues,
                "_id" + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Sets personal only on the account's rows whose personal is not NULL, so identities without a
     * name stay without one.
     */
    public static int updateNameForAccountIdentities(long accountId, String newName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("personal", newName);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(MailProvider.getIdentitiesUri(MailApplication.app), contentValues,
                "account_id" + " = ? AND " + "personal"
                        + " NOT NULL", new String[] { String.valueOf(accountId) });
    }

    /**
     * Deletes every identity row of the account and returns the count.
     */
    public static int removeIdentitiesForAccount(long accountId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        Uri identitiesUri = MailProvider.getIdentitiesUri(MailApplication.app);
        String where = "account_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(accountId) };

        return cr.delete(identitiesUri, where, whereArgs);
    }

    /**
     * Writes FolderHelper.DEFAULT_VISIBLE_LIMIT into every folder row of every account.
     */
    public static int resetVisibleLimits() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("visible_limit", FolderHelper.DEFAULT_VISIBLE_LIMIT);
        Uri rowURI = MailProvider.getFolderUri(MailApplication.app);
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, null, null);
    }

    /**
     * The 0 for body_downloaded is written into the SQL, so only account and folder are bound;
     * rows come newest first with just the listed columns, mailBodyURI among them.
     */
    public static Cursor getAllMessagesWithoutTextBody(long accountId, long folderId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "account_id" + "=? AND " + "folder_id" + "=?"
                + " AND " + "body_downloaded" + "=" + 0;
        String[] whereArgs = new String[] { String.valueOf(accountId), String.valueOf(folderId) };
        String[] projection = new String[] { "_id", "mailBodyURI",
                "account_id", "folder_id",
                "body_downloaded", "date",
                "has_attachments", "pgpType" };
        Uri uri = MailProvider.getMailUri(MailApplication.app);
        return cr.query(uri, projection, where, whereArgs, "date" + " DESC");
    }

    /**
     * Moves mails chosen by uid within one account to targetFolderId and resets hidden to 0. The
     * account id is the first arg, then one per uid, e.g. two uids give "account_id=? AND uid IN
     * (?,?)".
     */
    public static int moveMessages(long accountId, String[] messageUids, long targetFolderId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("folder_id", targetFolderId);
        contentValues.put("hidden", 0);
        Uri rowURI = MailProvider.getMailUri(MailApplication.app);
        String where = "account_id" + "=? AND " + "uid" + " IN (";
        StringBuilder uidsBuffer = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<>();
        whereArgs.add(String.valueOf(accountId));
        // Uids past the SQLITE_QUERY_LENGTH_LIMIT-th are not moved, and the return value counts
        // only the rows actually updated.
        int acceptedNumber = Math.min(messageUids.length, SQLITE_QUERY_LENGTH_LIMIT);
        for (int i = 0; i < acceptedNumber; i++) {
            if (uidsBuffer.length() > 0) {
                uidsBuffer.append(",");
            }
            uidsBuffer.append("?");
            whereArgs.add(String.valueOf(messageUids[i]));
        }
        // Closes the list opened by "IN (" in where; the two strings are joined only at the update
        // call.
        uidsBuffer.append(")");

        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, where + uidsBuffer.toString(),
                whereArgs.toArray(new String[whereArgs.size()]));
    }

    /**
     * Moves one mail by _id and resets hidden to 0; the account filter means a mail of another
     * account is left alone and 0 is returned.
     */
    public static int moveMessage(long accountId, long mailId, long targetFolderId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("folder_id", targetFolderId);
        contentValues.put("hidden", 0);
        Uri rowURI = MailProvider.getMailUri(MailApplication.app);
        String where = "account_id" + "=? AND " + "_id" + " =?";
        String[] whereArgs = new String[] { String.valueOf(accountId), String.valueOf(mailId) };
        ContentResolver cr = MailApplication.app.getContentResolver();
        return cr.update(rowURI, contentValues, where, whereArgs);
    }

    /**
     * Reads local_path_uri of the attachment row _id; returns null when the row is missing or the
     * column is NULL, otherwise the parsed Uri.
     */
    public static Uri getAttachmentLocalPathUri(long id) {
        Uri attachmentUri = null;
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "_id" + "=?";
        String[] whereArgs = new String[] { String.valueOf(id) };
        String[] projection = new String[] { "local_path_uri" };
        Uri uri = MailProvider.getAttachmentUri(MailApplication.app);

        Cursor cursor = null;
        try {
            cursor = cr.query(uri, projection, where, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String attachmentPathUri =
                        cursor.getString(cursor.getColumnIndex("local_path_uri"));
                if (attachmentPathUri != null) {
                    attachmentUri = Uri.parse(attachmentPathUri);
                }
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return attachmentUri;
    }

    /**
     * Appends " IN (?,...)" to selection and one string arg per id to args. Example: "_id" with
     * {4, 9} becomes "_id IN (?,?)" and args gain "4", "9". Callers such as getMailsForFolder add
     * their own args after this call so the placeholder order matches.
     */
    protected static void convertArrayToSQLQuery(long[] ids, StringBuilder selection, ArrayList<String> args) {
        // Only the first SQLITE_QUERY_LENGTH_LIMIT ids get a placeholder and an arg; the rest are
        // left out of the query.
        int acceptedNumber = Math.min(ids.length, SQLITE_QUERY_LENGTH_LIMIT);
        selection.append(" IN (");
        for (int i = 0; i < acceptedNumber; i++) {
            if (i > 0) {
                selection.append(",");
            }
            selection.append("?");
            args.add(Long.toString(ids[i]));
        }
        selection.append(")");
    }

    /**
     * Expects a cursor already on a mail row that holds body_downloaded and body; the cursor is
     * neither moved nor closed.
     */
    public static boolean isMailBodyAvailable(Cursor mailCursor) {
        int bodyDownloadedState =
                mailCursor.getInt(mailCursor.getColumnIndex("body_downloaded"));

        String localBodyUriString = mailCursor.getString(mailCursor.getColumnIndex("body"));
        File localBodyFile = null;
        // A NULL body column leaves localBodyFile null, which makes the result false.
        if (localBodyUriString != null) {
            Uri localBodyUri = Uri.parse(localBodyUriString);
            if (localBodyUri != null) {
                localBodyFile = new File(localBodyUri.getPath());
            }
        }

        // True only when body_downloaded is neither 0 nor 2 and the body path names an existing
        // file; e.g. state 1 with a file Uri whose file was removed gives false.
        return bodyDownloadedState != 0
                && bodyDownloadedState != 2
                && localBodyFile != null
                && localBodyFile.exists();
    }

    /**
     * Returns the attachment row _id for the pair mail_id and attachment_id, or -1 when none
     * exists.
     */
    public static long getAttachment(long mailId, long restAttachemntId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = "mail_id" + "=? AND " + "attachment_id"
                + "=?";
        String[] whereArgs = new String[] { String.valueOf(mailId), String.valueOf(restAttachemntId) };
        String[] projection = new String[] { "_id" };
        Uri uri = MailProvider.getAttachmentUri(MailApplication.app);

        Cursor cursor = null;
        long attachmentId = -1;
        try {
            cursor = cr.query(uri, projection, where, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                attachmentId =
                        cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return attachmentId;
    }

    /**
     * Returns 0 when there are no mails; otherwise the date of the first row of a date-descending
     * query, i.e. the newest.
     */
    public static long getMostRecentMailTimeStampForAccount(long accountId) {
        ContentResolver cr = MailApplication.app.getContentResolver();
        String where = null;
        String[] whereArgs = null;
        long timeStamp = 0;
        String[] projection = new String[] { "date" };
        // Only a real account id gets a filter; for AccountHelper.UNIFIED_ACCOUNT_ID where stays
        // null and the newest date across all accounts is returned.
        if (accountId != AccountHelper.UNIFIED_ACCOUNT_ID) {
            where = "account_id" + "=?";
            whereArgs = new String[] { String.valueOf(accountId) };
        }
        Uri uri = MailProvider.getMailUri(MailApplication.app);

        Cursor cursor = null;
        try {
            cursor = cr.query(uri, projection, where, whereArgs, "date" + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        return timeStamp;
    }

}
