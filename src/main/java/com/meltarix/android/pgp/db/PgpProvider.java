/*
 * Exposes the PGP database through a ContentProvider whose authority is the app's package name
 * plus ".pgpprovider". URI_MATCHER maps nine paths to codes; getTableNameFromUri turns a code into
 * a table or the key_ring_view view, and query adds fixed projections, grouping and default sort
 * orders per code. The static get...Uri helpers build the full content URIs that callers pass in.
 * Each write notifies observers of the given URI and of the ring_info URI, because ring info is
 * read from the view, which joins all three key tables. onCreate must run before any call, since
 * it fills the matcher and creates the PgpDb helper.
 */
package com.meltarix.android.pgp.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

public class PgpProvider extends ContentProvider
{

    /**
     * Appended to the package name in getAuthority, so each app that includes this provider gets
     * its own authority.
     */
    private final static String AUTHORITY_SUFFIX        = ".pgpprovider";

    private final static Uri PGP_KEY_VIEW_URI = Uri.parse("/pgp_key_view");

    private final static Uri PGP_KEY_FILE_URI = Uri.parse("/pgp_key/key_file");

    private final static Uri PGP_KEY_RING_INFO_URI = Uri.parse("/pgp_key/ring_info");

    private final static Uri PGP_KEY_USERS_URI = Uri.parse("/pgp_key/users");

    private final static Uri PGP_KEY_SUBKEYS_URI = Uri.parse("/pgp_key/subkeys");

    private final static Uri PGP_KEY_RING_URI = Uri.parse("/pgp_key/ring");

    private final static Uri PGP_CHANGELOG_URI = Uri.parse("/pgp_key/changelog");

    private final static Uri PGP_KEY_ETAGS_URI = Uri.parse("/pgp_key/public_key_etags");

    private final static Uri PGP_CHANGELOG_MODIFIED_URI = Uri.parse("/pgp_key/changelog_mod");

    /**
     * Filled in onCreate, because the authority depends on the Context's package name.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes returned by URI_MATCHER.match; each one selects a table in getTableNameFromUri, a path
     * in getContentUriFromUri and a MIME type in getType.
     */
    private static final int PGP_KEY_VIEW = 1;

    private static final int PGP_KEY_FILE = 2;

    private static final int PGP_KEY_RING_INFO = 3;

    private static final int PGP_KEY_USERS = 4;

    private static final int PGP_KEY_SUBKEYS = 5;

    private static final int PGP_KEY_RING = 6;

    private static final int PGP_CHANGELOG = 7;

    private static final int PGP_KEY_ETAGS = 8;

    private static final int PGP_CHANGELOG_MODIFIED = 9;

    /**
     * Used for ring_info queries grouped by master_key_id. GROUP_CONCAT(distinct type) merges the
     * types of all rows in a ring into one comma-separated value, so a ring with public and secret
     * keys reports both in a single row.
     */
    private final String[] keyInfoProjection =  {
            "_id",
            "master_key_id",
            "raw_user_id",
            "user_name",
            "user_email",
            "key_id",
            "key_ring_id",
            "GROUP_CONCAT(distinct type) As type",
            "fingerprint",
            "algorithm",
            "revoked",
            "expires_at",
            "created_at",
            "is_encrypt",
            "is_signing",
            "key_uri",
            "is_master",
            "pwd"
    };


    /**
     * Created in onCreate and shared by every query and write of this provider.
     */
    PgpDb mLocalDatabase;

    @Override
    public boolean onCreate()
    {
        // Each path is registered under this app's authority; a URI with another authority or path
        // matches nothing.
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key_view", PGP_KEY_VIEW);
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key/key_file", PGP_KEY_FILE);
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key/ring_info", PGP_KEY_RING_INFO);
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key/users", PGP_KEY_USERS);
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key/subkeys", PGP_KEY_SUBKEYS);
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key/ring", PGP_KEY_RING);
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key/changelog", PGP_CHANGELOG);
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key/public_key_etags", PGP_KEY_ETAGS);
        URI_MATCHER.addURI(getAuthority(getContext()), "pgp_key/changelog_mod", PGP_CHANGELOG_MODIFIED);

        mLocalDatabase = new PgpDb(getContext());
        return true;
    }

    static Uri getPgpKeyViewUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_KEY_VIEW_URI);
    }

    static Uri getPgpKeyFileUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_KEY_FILE_URI);
    }

    static Uri getPgpKeyRingInfoUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_KEY_RING_INFO_URI);
    }

    static Uri getPgpKeyUsersUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_KEY_USERS_URI);
    }

    static Uri getPgpKeySubkeysUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_KEY_SUBKEYS_URI);
    }

    static Uri getPgpKeyRingUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_KEY_RING_URI);
    }

    static Uri getPgpChangelogUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_CHANGELOG_URI);
    }

    static Uri getPgpKeyETagsUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_KEY_ETAGS_URI);
    }

    static Uri getPgpChangelogModUri(final Context c)
    {
        return Uri.parse("content://" + getAuthority(c) + PGP_CHANGELOG_MODIFIED_URI);
    }

    /**
     * Three codes share the key_ring_view view and differ only in the projection and grouping that
     * query applies. An unmatched URI gives null.
     */
    private String getTableNameFromUri(final Uri uri)
    {
        switch (URI_MATCHER.match(uri))
        {
            case PGP_KEY_VIEW:
                return "key_ring_view";
            case PGP_KEY_FILE:
                return "key_ring_view";
            case PGP_KEY_RING_INFO:
                return "key_ring_view";
            case PGP_KEY_USERS:
                return "user";
            case PGP_KEY_SUBKEYS:
                return "keys";
            case PGP_KEY_RING:
                return "key_ring";
            case PGP_CHANGELOG:
                return "changelog";
            case PGP_KEY_ETAGS:
                return "key_etags";
            case PGP_CHANGELOG_MODIFIED:
                return "changelog_modified";
            default:
                return null;
        }
    }

    /**
     * Returns the path constant used to build the URI of an inserted row, or null for an unmatched
     * URI.
     */
    private Uri getContentUriFromUri(final Uri uri)
    {
        switch (URI_MATCHER.match(uri))
        {
            case PGP_KEY_VIEW:
                return PGP_KEY_VIEW_URI;
            case PGP_KEY_FILE:
                return PGP_KEY_FILE_URI;
            case PGP_KEY_RING_INFO:
                return PGP_KEY_RING_INFO_URI;
            case PGP_KEY_USERS:
                return PGP_KEY_USERS_URI;
            case PGP_KEY_SUBKEYS:
                return PGP_KEY_SUBKEYS_URI;
            case PGP_KEY_RING:
                return PGP_KEY_RING_URI;
            case PGP_CHANGELOG:
                return PGP_CHANGELOG_URI;
            case PGP_KEY_ETAGS:
                return PGP_KEY_ETAGS_URI;
            case PGP_CHANGELOG_MODIFIED:
                return PGP_CHANGELOG_MODIFIED_URI;
            default:
                return null;
        }
    }

    /**
     * Every supported code returns a directory MIME type, and an unmatched URI throws
     * IllegalArgumentException instead of returning null.
     */
    @Override
    public String getType(final Uri uri)
    {
        String type;
        switch (URI_MATCHER.match(uri))
        {
            case PGP_KEY_VIEW:
                type = "vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp_key";
                break;
            case PGP_KEY_FILE:
                type = "vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp_key_file";
                break;
            case PGP_KEY_RING_INFO:
                type ="vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp_key.ring_info";
                break;
            case PGP_KEY_USERS:
                type = "vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp_key.users";
                break;
            case PGP_KEY_SUBKEYS:
                type = "vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp_key.subkeys";
                break;
            case PGP_KEY_RING:
                type = "vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp_key.ring";
                break;
            case PGP_CHANGELOG:
                type = "vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp.changelog";
                break;
            case PGP_KEY_ETAGS:
                type = "vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp.key_etags";
                break;
            case PGP_CHANGELOG_MODIFIED:
                type = "vnd.android.cursor.dir/vnd.com.meltarix.android.pgp.db.pgp.changelog_modified";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                        String sortOrder)
    {

        // Works on a copy so that the cases below never write into the caller's array.
        String[] queryProjection = projection == null ? null : Arrays.copyOf(projection, projection.length);

        SQLiteDatabase db;
        // If a writable database cannot be opened, it falls back to a readable one so queries
        // still work.
        try
        {
            db = mLocalDatabase.getWritableDatabase();

        }
        catch (SQLiteException ex)
        {
            Log.i(PgpProvider.class.getSimpleName(), "Could not open writable database", ex);
            db = mLocalDatabase.getReadableDatabase();
        }

        String groupBy = null;

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableNameFromUri(uri));

        final int match = URI_MATCHER.match(uri);

        switch (match)
        {
            // Only the user columns are returned, whatever projection the caller passed.
            case PGP_KEY_USERS:
                queryProjection = new String[]{ "_id",
                    "raw_user_id",
                    "user_email",
                    "user_name"
                };
                break;
            // Grouping by key_id folds the rows of the same key into one; rows come in _id order
            // unless the caller sets an order.
            case PGP_KEY_SUBKEYS:
                if (sortOrder == null)
                {
                    sortOrder = "_id asc";
                }
                groupBy = "key_id";
                break;
            // DISTINCT returns each key file URI and account pair once, although the view repeats
            // them for every user and key of a ring.
            case PGP_KEY_FILE:
                queryProjection = new String[]{ "key_uri", "account_id" };
                queryBuilder.setDistinct(true);
                break;
            // Replaces the caller's projection with keyInfoProjection and gives one row per master
            // key.
            case PGP_KEY_RING_INFO:
                queryProjection = keyInfoProjection;
                groupBy = "master_key_id";
                break;
            // Newest entries first unless the caller passes an order.
            case PGP_CHANGELOG:
                if (sortOrder == null)
                {
                    sortOrder = "timestamp DESC";
                }
                break;
        }

        // No HAVING clause is used; groupBy stays null except for subkeys and ring_info.
        final Cursor cursor = queryBuilder.query(db,queryProjection, selection, selectionArgs, groupBy,  null, sortOrder);

        // Registers the cursor for the same URI that delete, insert and update notify, so open
        // cursors reload after a write.
        if (cursor!=null)
        {
            //noinspection ConstantConditions
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        // A null selection deletes every row of the mapped table. Deleting key_ring rows cascades
        // to user and keys when foreign keys are on.
        final SQLiteDatabase db = mLocalDatabase.getWritableDatabase();

        final String tableName = getTableNameFromUri(uri);

        final int count = db.delete(tableName, selection, selectionArgs);
        // Ring info is notified as well, because it reads the view built on these tables.
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(getPgpKeyRingInfoUri(getContext()), null);

        return count;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        final SQLiteDatabase db = mLocalDatabase.getWritableDatabase();

        long id = -1;

        switch (URI_MATCHER.match(uri))
        {
            // Looks up an existing ring with the same master_key_id and account_id and reuses its
            // _id, so the caller gets a valid row URI instead of relying on the table's ON
            // CONFLICT IGNORE.
            case PGP_KEY_RING:
                // Reuse the id of an existing key ring of the same account and master key
                final String where = "master_key_id = ? AND account_id = ?";
                final String[] whereArgs = {values.getAsString("master_key_id"), values
                    .getAsString("account_id"), };

                final String tableName = getTableNameFromUri(uri);

                final String projectionKeyRing[] = { "_id", };

                final Cursor cursorKeyRing = db.query(tableName, projectionKeyRing, where, whereArgs, null, null, null);

                // With no match, id stays -1 and a new row is inserted below.
                if (cursorKeyRing.moveToFirst())
                {
                    id = cursorKeyRing.getLong(cursorKeyRing.getColumnIndex("_id"));
                }

                cursorKeyRing.close();
                break;
        }

        // Runs for every URI except a key ring that already exists; SQLiteDatabase.insert returns
        // -1 when the insert fails.
        if (id == -1)
        {
            id = db.insert(getTableNameFromUri(uri), null, values);
        }

        Uri insertedUri = null;

        // Notifies observers and builds a row URI only when an id was found or inserted; otherwise
        // null is returned.
        if (id > -1)
        {
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(getPgpKeyRingInfoUri(getContext()), null);
            // For example, key ring id 5 gives the authority's content URI with "/pgp_key/ring/5"
            // appended.
            insertedUri = ContentUris.withAppendedId(
                Uri.parse("content://" + getAuthority(getContext()) + getContentUriFromUri(uri)), id);
        }

        return insertedUri;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {

        final SQLiteDatabase db = mLocalDatabase.getWritableDatabase();

        final String tableName = getTableNameFromUri(uri);

        // An unmatched URI yields 0 without touching the database.
        if (tableName != null)
        {

            final int updatedRows = db.update(tableName, values, selection, selectionArgs);
            // Observers are notified only when rows were changed.
            if (updatedRows > 0)
            {
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver().notifyChange(getPgpKeyRingInfoUri(getContext()), null);
                return updatedRows;
            }
        }
        return 0;
    }

    /**
     * Used both to register paths in onCreate and to build every content URI, so the two always
     * agree.
     */
    public static String getAuthority(Context c)
    {
        return c.getPackageName() + AUTHORITY_SUFFIX;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        // ContentProvider's default bulkInsert calls insert once for each value and returns the
        // number of non-null results.
        return super.bulkInsert(uri, values);
    }
}
