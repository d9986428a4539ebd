/*
 * Stores PGP key rings, their user IDs, their keys, a changelog, per-account key ETags and
 * per-account changelog-modified flags in one SQLite database. SQLiteOpenHelper calls onCreate for
 * a new file, onUpgrade to migrate older schema versions step by step, and onDowngrade to rebuild
 * from scratch. The key_ring_view view joins each key ring with its users and keys and folds the
 * master key's revocation and expiry into every row. onOpen turns on foreign keys so that deleting
 * a key ring cascades to its user and keys rows.
 */
package com.meltarix.android.pgp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PgpDb extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade. The oldVersion checks there
     * (below 6, 7 and 8) must cover every step up to this value.
     */
    private static final int DATABASE_VERSION = 8;

    private static final String DATABASE_NAME = "PgpDB.db";

    private final static String  TAG = PgpDb.class.getSimpleName();

    /**
     * Each row pairs one key with one user ID of its ring, so a ring with two users and three keys
     * gives six rows. The second keys join finds the ring's public master key. Revoked is the
     * higher of the key's and the master's flag. For expiry, 0 means none and the earlier date
     * wins: master 100 with subkey 0 gives 100; master 100 with subkey 200 gives 100; master 0
     * with subkey 200 gives 200; master 300 with subkey 200 gives 200. is_master is 1 when the
     * row's key_id equals the ring's master_key_id.
     */
    private static final String CREATE_VIEW_PGP_KEY = "CREATE VIEW key_ring_view AS " +
                                           "SELECT  keys._id, " +
                                           "        keys.key_ring_id, " +
                                           "        account_id, " +
                                           "        master_key_id, " +
                                           "        raw_user_id, " +
                                           "        pwd, " +
                                           "        user_name, " +
                                           "        user_email, " +
                                           "        keys.key_id, " +
                                           "        keys.type, " +
                                           "        keys.fingerprint, " +
                                           "        keys.algorithm, " +
                                           " CAST( MAX ( keys.revoked, master_key.revoked) AS INTEGER) AS revoked, " +
                                           "        keys.created_at, " +
                                           " CAST( CASE WHEN master_key.expires_at > 0 AND " +
                                           "               (keys.expires_at = 0 OR " +
                                           "                master_key.expires_at <  keys.expires_at ) " +
                                           "  THEN master_key.expires_at " +
                                           "  ELSE keys.expires_at " +
                                           " END AS INTEGER) AS expires_at, " +
                                           "        keys.is_encrypt, " +
                                           "        keys.is_signing, " +
                                           "        keys.key_uri, " +
                                           "        master_key_id = keys.key_id AS is_master " +
                                           "FROM key_ring " +
                                           "LEFT JOIN user ON key_ring._id = user_ring_id " +
                                           "LEFT JOIN keys ON key_ring._id = keys.key_ring_id " +
                                           "LEFT JOIN keys AS master_key ON key_ring.master_key_id = master_key.key_id AND master_key.type = 'public' " +
                                           "AND master_key.key_ring_id = key_ring._id";


    public PgpDb(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(final SQLiteDatabase db)
    {
        super.onOpen(db);

        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // At most one ring per account and master key; a duplicate insert is dropped and the
        // existing row is kept.
        final String CREATE_TABLE_KEY_RING = "CREATE TABLE key_ring ("
                + "_id integer primary key autoincrement,"
                + "account_id integer not null, "
                + "master_key_id integer not null, "
                + "pwd text, "
                + "unique (account_id, master_key_id) ON CONFLICT IGNORE)";

        db.execSQL(CREATE_TABLE_KEY_RING);

        // Inserting the same raw_user_id again for the same ring replaces the old row. Rows are
        // removed when their key ring is deleted.
        final String CREATE_TABLE_USER = "CREATE TABLE user ("
                + "_id integer primary key autoincrement,"
                + "user_ring_id integer not null,"
                + "raw_user_id text not null, "
                + "user_name text, "
                + "user_email text, "
                + " unique (raw_user_id, user_ring_id) ON CONFLICT REPLACE, "
                + " foreign key (user_ring_id) references key_ring(_id) ON DELETE CASCADE )";
        db.execSQL(CREATE_TABLE_USER);

        // key_id, key_ring_id and type together are unique, so one key can appear once as public
        // and once as secret in a ring, and a repeated insert replaces the earlier row. key_uri is
        // required.
        final String CREATE_TABLE_KEYS = "CREATE TABLE keys ("
                + "_id integer primary key autoincrement,"
                + "key_id integer not null,"
                + "type text,"
                + "fingerprint text,"
                + "algorithm text,"
                + "key_ring_id integer,"
                + "revoked boolean,"
                + "is_encrypt boolean,"
                + "is_signing boolean,"
                + "created_at integer,"
                + "expires_at integer,"
                + "key_uri text not null, "
                + "unique (key_id, key_ring_id, type) ON CONFLICT REPLACE, "
                + " foreign key (key_ring_id) references key_ring(_id) ON DELETE CASCADE )";

        db.execSQL(CREATE_TABLE_KEYS);

        // Holds no foreign key, so its rows remain after a key ring is deleted. The provider lists
        // it newest first by default.
        final String CREATE_TABLE_CHANGELOG = "CREATE TABLE changelog ("
                + "_id integer primary key autoincrement, "
                + "account_id text not null, "
                + "fingerprint text not null, "
                + "operation integer not null, "
                + "executed boolean not null, "
                + "timestamp integer not null, "
                + "keyring_uri text )";

        db.execSQL(CREATE_TABLE_CHANGELOG);

        // Runs after key_ring, user and keys exist, because the view selects from them.
        db.execSQL(CREATE_VIEW_PGP_KEY);

        final String CREATE_USER_EMAIL_INDEX = "CREATE INDEX IF NOT EXISTS email_index ON user (user_email)";
        db.execSQL(CREATE_USER_EMAIL_INDEX);

        final String CREATE_KEYS_KEY_ID_INDEX = "CREATE INDEX IF NOT EXISTS keyid_index ON keys (key_id)";
        db.execSQL(CREATE_KEYS_KEY_ID_INDEX);

        // One ETag per account and email; a new insert for the pair replaces the old one.
        final String CREATE_TABLE_KEY_ETAGS = "CREATE TABLE key_etags ("
                + "_id integer primary key autoincrement,"
                + "account_id integer not null,"
                + "email text, "
                + "etag text, "
                + " unique (account_id, email) ON CONFLICT REPLACE)";

        db.execSQL(CREATE_TABLE_KEY_ETAGS);

        db.execSQL("CREATE INDEX IF NOT EXISTS key_etags_email_index ON key_etags (email)");

        // The unique account_id with REPLACE keeps at most one flag row per account.
        final String CREATE_TABLE_CHANGELOG_MODIFIED = "CREATE TABLE changelog_modified ("
                + "_id integer primary key autoincrement, "
                + "account_id integer not null, "
                + "modified boolean not null, "
                + " unique (account_id) ON CONFLICT REPLACE )";

        db.execSQL(CREATE_TABLE_CHANGELOG_MODIFIED);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The checks below are not exclusive: a database at version 5 runs the steps for 6, 7 and
        // 8 in that order.
        Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", which will not destroy all old data");

        try
        {

            // key_etags and its index were added in version 6, so only databases older than that
            // need them created here.
            if (oldVersion < 6)
            {

                final String CREATE_TABLE_KEY_ETAGS = "CREATE TABLE key_etags (" + "_id integer primary key autoincrement,"
                                                      + "account_id integer not null,"
                                                      + "email text, "
                                                      + "etag text, "
                                                      + " unique (account_id, email) ON CONFLICT REPLACE)";

                db.execSQL(CREATE_TABLE_KEY_ETAGS);

                db.execSQL("CREATE INDEX IF NOT EXISTS key_etags_email_index ON key_etags (email)");
            }

            if (oldVersion < 7)
            {
                // Same schema as in onCreate; the two copies must be kept identical.
                final String CREATE_TABLE_CHANGELOG_MODIFIED = "CREATE TABLE changelog_modified (" + "_id integer primary key autoincrement, "
                        + "account_id integer not null, "
                        + "modified boolean not null, "
                        + " unique (account_id) ON CONFLICT REPLACE )";

                db.execSQL(CREATE_TABLE_CHANGELOG_MODIFIED);
            }

            if (oldVersion < 8)
            {
                // SQLite cannot alter a view in place, so it is dropped and recreated with the
                // current CREATE_VIEW_PGP_KEY text.
                db.execSQL("DROP VIEW IF EXISTS key_ring_view");
                db.execSQL(CREATE_VIEW_PGP_KEY);
            }

        }
        catch (Exception e)
        {
            // Any failing step wipes every table and starts empty, so all stored keys and
            // changelog entries are lost.
            Log.e(TAG,"failed to upgrade DB, fallback to a clean DB", e);

            recreateDB(db);
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // No downgrade path exists; the schema is always rebuilt empty.
        recreateDB(db);
    }

    private void recreateDB(SQLiteDatabase db)
    {
        // The view goes first, and user and keys are dropped before key_ring, the table they
        // reference. onCreate then rebuilds the full schema.
        db.execSQL("DROP VIEW IF EXISTS key_ring_view");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS keys");
        db.execSQL("DROP TABLE IF EXISTS key_ring");
        db.execSQL("DROP TABLE IF EXISTS changelog");
        db.execSQL("DROP TABLE IF EXISTS changelog_modified");
        db.execSQL("DROP TABLE IF EXISTS key_etags");
        onCreate(db);
    }

}
