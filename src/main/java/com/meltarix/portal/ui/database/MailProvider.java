/*
 * Maps content URIs under the package name plus ".mailprovider" onto five SQLite tables and one
 * view through a UriMatcher. The match code decides the table (getTable) and whether the last path
 * segment is a row id, which withRowId and withRowIdArg add to the caller's selection. Writes then
 * call notifyChange, which fans out to every URI whose rows may have changed, including
 * mail_extended. applyBatch runs the operations in one transaction and, through the shared inBatch
 * flag and pendingNotifications set, holds back all notifications until the commit. The static
 * get*Uri helpers build the URIs that clients pass back in.
 */
package com.meltarix.portal.ui.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local store of the mail UI: accounts, folders, mails, attachments and sender identities, plus the
 * read-only mail_extended view joining each mail with its folder (type, path, is_sync_enabled) and
 * its account (account_uid). Changes notify the changed table and the view.
 */
public class MailProvider extends ContentProvider {

    /**
     * For example, a package "a.b" gets the authority "a.b.mailprovider", so each package that
     * includes this provider gets its own.
     */
    private static final String AUTHORITY_SUFFIX = ".mailprovider";

    private static final String DATABASE_NAME = "mailprovider.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases instead of
     * onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_ACCOUNT = "account";
    private static final String TABLE_FOLDER = "folder";
    private static final String TABLE_MAIL = "mail";
    private static final String TABLE_ATTACHMENT = "attachment";
    private static final String TABLE_IDENTITIES = "identities";
    /**
     * Read-only: insert, update and delete all refuse this URI.
     */
    private static final String VIEW_MAIL_EXTENDED = "mail_extended";

    /**
     * The columns the mail lists, the search and the widgets read from the mail_extended view.
     */
    public static final String[] MAIL_LIST_PROJECTION = new String[] { "_id", "uid", "account_id", "account_uid",
            "folder_id", "type", "path", "subject", "sender", "from_column", "to_column", "cc", "bcc", "date",
            "date_date_formatted", "date_time_formatted", "preview", "textbody", "unread", "starred", "answered",
            "forwarded", "has_attachments", "sync_status", "hidden", "seal_uri", "trusted_logo", "trusted", "is_nma",
            "pgpType" };

    /**
     * Only need to be distinct; uriMatcher returns them, and getTable and isSingleRow key off
     * them.
     */
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT_ID = 2;
    private static final int FOLDERS = 3;
    private static final int FOLDER_ID = 4;
    private static final int MAILS = 5;
    private static final int MAIL_ID = 6;
    private static final int ATTACHMENTS = 7;
    private static final int ATTACHMENT_ID = 8;
    private static final int IDENTITIES = 9;
    private static final int IDENTITY_ID = 10;
    private static final int MAILS_EXTENDED = 11;

    /**
     * Process-wide counter; the first getUniqueLoaderId call returns 1001, the next 1002.
     */
    private static final AtomicInteger LOADER_IDS = new AtomicInteger(1000);

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper databaseHelper;

    /**
     * Set while applyBatch runs, so the notifications are collected and sent once at its end.
     */
    private boolean inBatch;

    /**
     * A LinkedHashSet, so a URI touched by several operations of one batch is sent once, in the
     * order it was first added.
     */
    private final Set<Uri> pendingNotifications = new LinkedHashSet<>();

    @Override
    public boolean onCreate() {
        // The same authority getUri builds into client URIs; if they differed, no URI would match.
        String authority = getAuthority(getContext());
        uriMatcher.addURI(authority, TABLE_ACCOUNT, ACCOUNTS);
        // "#" matches digits only, so a path such as "account/abc" is NO_MATCH.
        uriMatcher.addURI(authority, TABLE_ACCOUNT + "/#", ACCOUNT_ID);
        uriMatcher.addURI(authority, TABLE_FOLDER, FOLDERS);
        // "*": the pseudo folders (-200 the unified inbox) are looked up too and have no row
        uriMatcher.addURI(authority, TABLE_FOLDER + "/*", FOLDER_ID);
        uriMatcher.addURI(authority, TABLE_MAIL, MAILS);
        uriMatcher.addURI(authority, TABLE_MAIL + "/#", MAIL_ID);
        uriMatcher.addURI(authority, TABLE_ATTACHMENT, ATTACHMENTS);
        uriMatcher.addURI(authority, TABLE_ATTACHMENT + "/#", ATTACHMENT_ID);
        uriMatcher.addURI(authority, TABLE_IDENTITIES, IDENTITIES);
        uriMatcher.addURI(authority, TABLE_IDENTITIES + "/#", IDENTITY_ID);
        uriMatcher.addURI(authority, VIEW_MAIL_EXTENDED, MAILS_EXTENDED);
        // The database file is opened lazily on the first get*Database call, not here.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    public static String getAuthority(Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    /**
     * Each caller gets its own id, so loaders of different screens never share one.
     */
    public static int getUniqueLoaderId() {
        // The atomic increment keeps ids distinct even when called from several threads.
        return LOADER_IDS.incrementAndGet();
    }

    private static Uri getUri(Context context, String path) {
        return Uri.parse("content://" + getAuthority(context) + "/" + path);
    }

    public static Uri getAccountUri(Context context) {
        return getUri(context, TABLE_ACCOUNT);
    }

    public static Uri getSingleAccountUri(Context context, long accountId) {
        // Appends the id as a path segment, as in ".../account/7", which matches ACCOUNT_ID.
        return ContentUris.withAppendedId(getAccountUri(context), accountId);
    }

    public static Uri getFolderUri(Context context) {
        return getUri(context, TABLE_FOLDER);
    }

    public static Uri getSingleFolderUri(Context context, long folderId) {
        return ContentUris.withAppendedId(getFolderUri(context), folderId);
    }

    public static Uri getMailUri(Context context) {
        return getUri(context, TABLE_MAIL);
    }

    public static Uri getSingleMailUri(Context context, long mailId) {
        return ContentUris.withAppendedId(getMailUri(context), mailId);
    }

    public static Uri getAttachmentUri(Context context) {
        return getUri(context, TABLE_ATTACHMENT);
    }

    public static Uri getIdentitiesUri(Context context) {
        return getUri(context, TABLE_IDENTITIES);
    }

    public static Uri getMailExtendedViewUri(Context context) {
        return getUri(context, VIEW_MAIL_EXTENDED);
    }

    /**
     * Frees the pages of deleted rows.
     */
    public void vacuum() {
        // SQLite refuses VACUUM inside an open transaction.
        databaseHelper.getWritableDatabase().execSQL("VACUUM");
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs give null here, whereas query throws.
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        String table = getTable(match);
        // For example, "mail/5" gives "vnd.android.cursor.item/a.b.mailprovider.mail", and
        // "mail_extended" a dir type ending in ".mail_extended".
        return (isSingleRow(match) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + getAuthority(getContext()) + "." + table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // No grouping or having; for a single-row URI the id from the path is bound first.
        Cursor cursor = db.query(getTable(match), projection, withRowId(match, selection),
                withRowIdArg(match, uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor for the request URI, so loaders reload when notifyChange reaches
        // that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        // Inserts only go to table URIs; a row URI or the view is refused.
        if (match == UriMatcher.NO_MATCH || match == MAILS_EXTENDED || isSingleRow(match)) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, such as
        // the unique account uid or the unique attachment index.
        long id = db.insert(getTable(match), null, values);
        if (id == -1 && match == ACCOUNTS) {
            // an account has one row (its uid is unique): adding it again answers that row
            Cursor existing = db.query(TABLE_ACCOUNT, new String[]{"_id"}, "uid=?", new String[]{values.getAsString("uid")}, null, null, null);
            try {
                // When no row has that uid, the id stays -1 and the insert answers null.
                id = existing.moveToFirst() ? existing.getLong(0) : -1;
            } finally {
                existing.close();
            }
        }
        if (id == -1) {
            // A refused insert, such as a duplicate attachment, answers null and sends no
            // notification.
            return null;
        }
        // A re-added existing account also notifies, though no row changed.
        notifyChange(match, uri);
        // The request URI plus the row id, as in "account" and 7 giving "account/7".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH || match == MAILS_EXTENDED) {
            throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        // On a table URI a null selection deletes every row; the triggers then remove the
        // dependent rows.
        int count = databaseHelper.getWritableDatabase().delete(getTable(match), withRowId(match, selection),
                withRowIdArg(match, uri, selectionArgs));
        // Nothing is notified when no row matched.
        if (count > 0) {
            notifyChange(match, uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH || match == MAILS_EXTENDED) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        // Same routing as delete; a single-row URI limits the update to that id.
        int count = databaseHelper.getWritableDatabase().update(getTable(match), values,
                withRowId(match, selection), withRowIdArg(match, uri, selectionArgs));
        if (count > 0) {
            notifyChange(match, uri);
        }
        return count;
    }

    /**
     * Runs all operations in one transaction: either all of them are applied or none.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // super.applyBatch calls this provider's insert, update and delete, which use this same
        // database and so run inside the transaction.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        inBatch = true;
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls everything back.
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Reset in finally, so notifications go straight out again even after a failed batch.
            inBatch = false;
        }
        // Sent after the commit, so observers that re-query see the committed rows. Since
        // notifyUri shares this monitor, a write on another thread during a batch waits to notify
        // until the batch returns.
        for (Uri uri : pendingNotifications) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        pendingNotifications.clear();
        return results;
    }

    /**
     * Fans one change out to dependent URIs. For example, updating "mail/5" notifies "mail/5",
     * "mail", "attachment" and "mail_extended".
     */
    private void notifyChange(int match, Uri uri) {
        Context context = getContext();
        if (isSingleRow(match)) {
            notifyUri(uri);
        }
        switch (match) {
            case ACCOUNTS:
            case ACCOUNT_ID:
                // Deleting an account removes its folders, mails and identities as well.
                notifyUri(getAccountUri(context));
                notifyUri(getFolderUri(context));
                notifyUri(getMailUri(context));
                notifyUri(getAttachmentUri(context));
                notifyUri(getIdentitiesUri(context));
                break;
            case FOLDERS:
            case FOLDER_ID:
                // Folder changes reach mails and attachments too, because the folder_deleted
                // trigger removes a folder's mails.
                notifyUri(getFolderUri(context));
                notifyUri(getMailUri(context));
                notifyUri(getAttachmentUri(context));
                break;
            case MAILS:
            case MAIL_ID:
                notifyUri(getMailUri(context));
                notifyUri(getAttachmentUri(context));
                break;
            case ATTACHMENTS:
            case ATTACHMENT_ID:
                notifyUri(getAttachmentUri(context));
                break;
            case IDENTITIES:
            case IDENTITY_ID:
                notifyUri(getIdentitiesUri(context));
                // Identities are not part of mail_extended, so this case returns before the view
                // is notified.
                return;
            default:
                // The view and unmatched URIs are refused by every write before this point.
                return;
        }
        notifyUri(getMailExtendedViewUri(context));
    }

    /**
     * Synchronized because inBatch and pendingNotifications are shared with applyBatch.
     */
    private synchronized void notifyUri(Uri uri) {
        if (inBatch) {
            pendingNotifications.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private static boolean isSingleRow(int match) {
        return match == ACCOUNT_ID || match == FOLDER_ID || match == MAIL_ID || match == ATTACHMENT_ID
                || match == IDENTITY_ID;
    }

    private static String getTable(int match) {
        switch (match) {
            case ACCOUNTS:
            case ACCOUNT_ID:
                return TABLE_ACCOUNT;
            case FOLDERS:
            case FOLDER_ID:
                return TABLE_FOLDER;
            case MAILS:
            case MAIL_ID:
                return TABLE_MAIL;
            case ATTACHMENTS:
            case ATTACHMENT_ID:
                return TABLE_ATTACHMENT;
            case IDENTITIES:
            case IDENTITY_ID:
                return TABLE_IDENTITIES;
            default:
                // Reached for MAILS_EXTENDED; callers reject NO_MATCH before calling.
                return VIEW_MAIL_EXTENDED;
        }
    }

    /**
     * For a single-row URI the row id from the path is added to the selection.
     */
    private static String withRowId(int match, String selection) {
        if (!isSingleRow(match)) {
            return selection;
        }
        // For example, "unread=1" on "mail/5" becomes "_id=? AND (unread=1)"; the parentheses keep
        // an OR in the caller's selection from bypassing the id check.
        return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] withRowIdArg(int match, Uri uri, String[] selectionArgs) {
        if (!isSingleRow(match)) {
            return selectionArgs;
        }
        int length = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[length + 1];
        // The id goes first to match the leading "_id=?": args {"1"} on "mail/5" become {"5",
        // "1"}.
        args[0] = uri.getLastPathSegment();
        if (length > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, length);
        }
        return args;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null cursor factory gives the default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet. The UNIQUE uid is what makes
            // insert's account lookup return the existing row.
            db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE, name TEXT, "
                    + "description TEXT, brand INTEGER DEFAULT 4, pgpenabled INTEGER DEFAULT 0, "
                    + "pgppossible INTEGER DEFAULT 0, pgpkeysync INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, account_id INTEGER, "
                    + "name TEXT, path TEXT, unread_count INTEGER DEFAULT 0, starred_count INTEGER DEFAULT 0, "
                    + "message_count INTEGER DEFAULT 0, type INTEGER DEFAULT 7, is_sync_enabled INTEGER DEFAULT 0, "
                    + "parent_folder_id INTEGER DEFAULT -1, last_synced INTEGER DEFAULT 0, depth INTEGER DEFAULT 0, "
                    + "sorting_path TEXT, currently_refreshing INTEGER DEFAULT 0, etag TEXT, "
                    + "visible_limit INTEGER DEFAULT 25)");
            db.execSQL("CREATE TABLE mail (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, folder_id INTEGER, "
                    + "account_id INTEGER, subject TEXT, sender TEXT, from_column TEXT, reply_to_column TEXT, "
                    + "to_column TEXT, cc TEXT, bcc TEXT, date INTEGER, date_date_formatted TEXT, "
                    + "date_time_formatted TEXT, body TEXT, textbody TEXT, preview TEXT, signature TEXT, "
                    + "quotedBody TEXT, has_attachments INTEGER DEFAULT 0, unread INTEGER DEFAULT 0, "
                    + "forwarded INTEGER DEFAULT 0, answered INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, "
                    + "sync_status INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, seal_uri TEXT, trusted_logo TEXT, "
                    + "trusted_logo_id TEXT, trusted_check_id TEXT, trusted INTEGER DEFAULT 0, "
                    + "show_pictures INTEGER DEFAULT 0, is_nma INTEGER DEFAULT 0, body_downloaded INTEGER DEFAULT 0, "
                    + "has_images INTEGER DEFAULT 0, has_html_display_part INTEGER DEFAULT 0, pgpType TEXT, mailBodyURI TEXT)");
            db.execSQL("CREATE TABLE attachment (_id INTEGER PRIMARY KEY AUTOINCREMENT, mail_id INTEGER, name TEXT, "
                    + "content_type TEXT, size INTEGER, attachment_id INTEGER, content_description TEXT, "
                    + "android_store_data TEXT, status INTEGER DEFAULT 0, attachment_uri TEXT, "
                    + "temporary_attachment_uri TEXT, inline INTEGER DEFAULT 0, local_path_uri TEXT)");
            db.execSQL("CREATE TABLE identities (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, uri TEXT, "
                    + "localpart TEXT, domain TEXT, personal TEXT, type TEXT, email TEXT, locked INTEGER DEFAULT 0, "
                    + "pgpEnabled INTEGER DEFAULT 0, defaultReceiverAddress INTEGER DEFAULT 0, "
                    + "defaultSenderAddress INTEGER DEFAULT 0, signature TEXT)");
            // Lets lookups by folder_id, then hidden, then date use this index.
            db.execSQL("CREATE INDEX mail_folder ON mail (folder_id, hidden, date)");
            // a mail has each attachment once: adding it again is refused
            db.execSQL("CREATE UNIQUE INDEX attachment_mail ON attachment (mail_id, attachment_id)");
            // Rows that belong to a removed parent go with it.
            db.execSQL("CREATE TRIGGER account_deleted AFTER DELETE ON account BEGIN "
                    + "DELETE FROM folder WHERE account_id = OLD._id; "
                    + "DELETE FROM mail WHERE account_id = OLD._id; "
                    + "DELETE FROM identities WHERE account_id = OLD._id; END");
            // Deleting a folder also deletes its mails.
            db.execSQL("CREATE TRIGGER folder_deleted AFTER DELETE ON folder BEGIN "
                    + "DELETE FROM mail WHERE folder_id = OLD._id; END");
            // Deleting a mail also deletes its attachments.
            db.execSQL("CREATE TRIGGER mail_deleted AFTER DELETE ON mail BEGIN "
                    + "DELETE FROM attachment WHERE mail_id = OLD._id; END");
            // LEFT JOINs keep mails whose folder or account row is missing, with the joined
            // columns null.
            db.execSQL("CREATE VIEW mail_extended AS SELECT mail.*, folder.type AS type, folder.path AS path, "
                    + "folder.name AS folder_name, folder.is_sync_enabled AS is_sync_enabled, "
                    + "account.uid AS account_uid FROM mail LEFT JOIN folder ON mail.folder_id = folder._id "
                    + "LEFT JOIN account ON mail.account_id = account._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Nothing to migrate before version 2.
        }
    }
}
