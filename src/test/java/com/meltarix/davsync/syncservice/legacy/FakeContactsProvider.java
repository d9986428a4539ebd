/*
 * Maps each content URI to a table: the first path segment names the table, and a second segment
 * becomes an _id filter AND-ed onto the selection. Every query, insert, update and delete goes
 * straight to SQLite through one SQLiteOpenHelper, whose database is opened on first use.
 */
package com.meltarix.davsync.syncservice.legacy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * The device's contacts provider for tests (Robolectric has none): raw contacts, data rows, settings and sync state
 * in an in-memory database. Deleting a raw contact deletes its data rows.
 */
public final class FakeContactsProvider extends ContentProvider {

    /**
     * Created in onCreate. Its null name makes the database live only in memory for this provider
     * instance.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database is at version 1, and onUpgrade is left empty.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Column names follow the Contacts provider's raw_contacts columns the sync code
                // uses, such as sourceid and deleted.
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                        + "sourceid TEXT, deleted INTEGER DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, "
                        + "mimetype TEXT, is_primary INTEGER DEFAULT 0");
                // Adds the generic columns data1 through data15 with no declared type.
                for (int i = 1; i <= 15; ++i) {
                    data.append(", data").append(i);
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                        + "ungrouped_visible INTEGER, should_sync INTEGER)");
                // The UNIQUE constraint with ON CONFLICT REPLACE keeps one sync state row per
                // account: a second insert for the same account replaces the first.
                db.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data BLOB, "
                        + "UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The path "raw_contacts/5" gives the table "raw_contacts". A URI with no path segments has no
     * table and throws.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /**
     * With no id segment, the selection passes through unchanged. Path "data/12" with selection
     * "mimetype=?" gives "(mimetype=?) AND _id=12", and with a null selection just "_id=12".
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        // Grouping and having are not supported; the sort order is passed through.
        return builder.query(helper.getReadableDatabase(), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws on failure instead of returning -1, so the returned URI always
        // carries a real row id.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if ("raw_contacts".equals(table(uri))) {
            // Data rows are deleted first, while the subquery can still find their raw contacts. A
            // null selection becomes "1" so every raw contact matches, and the same selection
            // arguments are bound to the subquery.
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where(uri, selection == null ? "1" : selection)
                    + ")", selectionArgs == null ? new Object[0] : selectionArgs);
        }
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }
}
