/*
 * Manages one SQLite database per user id, with the file name derived from the id, and caches one
 * helper per id in a static map guarded by the class lock. onCreate builds the resource tables,
 * which link children to parents through resource_container with cascading foreign keys, plus the
 * share and user-info tables. Each writable open turns foreign keys on and then purges entries
 * that no container lists. Any upgrade from a version below 18 drops every table and rebuilds
 * them. release and releaseAllInstances take helpers out of the cache before closing them.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RestFSDatabaseHelper extends SQLiteOpenHelper {
    public static final String LOGTAG = "DatabaseDatabaseHelper";
    /**
     * Passed to SQLiteOpenHelper, where raising it triggers onUpgrade. onUpgrade only rebuilds
     * when the old version is below 18, so a bump to 19 would keep the existing tables as they are
     * unless onUpgrade is extended.
     */
    private static final int DATABASE_VERSION = 18;
    /**
     * Every read and write of this map happens under the class lock, either through the static
     * synchronized methods or through the synchronized block in release.
     */
    private static final Map<UserId, RestFSDatabaseHelper> mUsernameToDbHelperInstance = new HashMap<>();
    private final UserId internalUserId;

    /**
     * Returns the cached helper for this id, creating and storing one on the first request, so all
     * callers for one user share a single SQLiteOpenHelper. The context is used only when a helper
     * is first created.
     */
    public static synchronized RestFSDatabaseHelper getInstance(final Context context, final UserId internalUserId) {
        if (!mUsernameToDbHelperInstance.containsKey(internalUserId)) {
            mUsernameToDbHelperInstance.put(internalUserId, new RestFSDatabaseHelper(context, internalUserId));
        }
        return mUsernameToDbHelperInstance.get(internalUserId);
    }

    public static String getDatabaseName(final UserId internalUserId) {
        // For example, an id whose value is 42 yields the file 42_resources.db. getInstance and
        // deleteDatabase both derive the name here, so they address the same file.
        return internalUserId.getValue() + "_resources.db";
    }

    protected RestFSDatabaseHelper(final Context context, final UserId internalUserId) {
        super(context, getDatabaseName(internalUserId), null, DATABASE_VERSION);
        this.internalUserId = internalUserId;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // resourceURI is UNIQUE, which the foreign keys below need as their target. Creation and
        // modification times default to the current time in milliseconds: seconds from strftime
        // multiplied by 1000.
        String dbCreateStatement = "CREATE TABLE resource_info "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "creationMillis BIGINTEGER DEFAULT (strftime('%s','now')*1000),"
                + "contentETag TEXT,"
                + "metaETag TEXT,"
                + "modificationMillis BIGINTEGER DEFAULT (strftime('%s','now')*1000),"
                + "name TEXT,"
                + "name_normalized TEXT,"
                + "resourceURI TEXT KEY UNIQUE,"
                + "resourceType TEXT,"
                + "size BIGINTEGER,"
                + "version INTEGER,"
                + "synced_etag TEXT,"
                + "keep_offline SHORTINT DEFAULT 0"
                + ");";
        db.execSQL(dbCreateStatement);

        // Each row links one child resourceURI to one parent resourceURI. The UNIQUE pair blocks
        // duplicate links, and ON DELETE CASCADE removes a link when either side is deleted, which
        // purgeStaleChildren relies on.
        dbCreateStatement = "CREATE TABLE resource_container "
                + "(resource_container_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "child_id BIGINTEGER DEFAULT (strftime('%s','now')*1000),"
                + "parent_id TEXT, "
                + "UNIQUE (parent_id , child_id"
                + "),"
                + "FOREIGN KEY(child_id) REFERENCES resource_info("
                + "resourceURI) ON DELETE CASCADE ON UPDATE CASCADE,"
                + "FOREIGN KEY(parent_id) REFERENCES resource_info"
                + "(resourceURI) ON DELETE CASCADE ON UPDATE CASCADE"
                + ");";
        db.execSQL(dbCreateStatement);

        dbCreateStatement = "CREATE TABLE shares "
                + "(guestURI TEXT,"
                + "shareURI TEXT,"
                + "displayName TEXT,"
                + "share_name TEXT,"
                + "sharedResourceURI TEXT,";

        // Adds one INTEGER column per Contract.Permission constant, named after the constant, for
        // example permission_readable. Renaming or adding a constant therefore changes this
        // table's columns.
        StringBuilder permissionStr = new StringBuilder();
        for (Contract.Permission perm : Contract.Permission.values()) {
            permissionStr.append("permission").append("_").append(perm.name()).append(" INTEGER,");
        }
        dbCreateStatement += permissionStr.toString();

        dbCreateStatement += "guestEMail TEXT,"
                + "unmountable INTEGER"
                + ");";
        db.execSQL(dbCreateStatement);

        // Holds at most one row per resource, and the cascade removes that row together with its
        // resource_info row.
        dbCreateStatement = "CREATE TABLE resource_meta "
                + "(resource_meta_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "resource_id TEXT UNIQUE NOT NULL, "
                + "downloadURI String,"
                + "uploadURI String,"
                + "thumbnailURI String,"
                + "FOREIGN KEY(resource_id) REFERENCES resource_info ("
                + "resourceURI) ON DELETE CASCADE ON UPDATE CASCADE"
                + ");";
        db.execSQL(dbCreateStatement);

        dbCreateStatement = "CREATE TABLE userinfo_aliases "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key TEXT NOT NULL UNIQUE,"
                + "resource TEXT"
                + ");";
        db.execSQL(dbCreateStatement);

        dbCreateStatement = "CREATE TABLE userinfo_limts "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fileSize BIGINTEGER DEFAULT 2147483648,"
                + "resourcesPerContainer BIGINTEGER DEFAULT 3000,"
                + "maxGuestsPerRequest BIGINTEGER DEFAULT 30,"
                + "pathLength BIGINTEGER DEFAULT 250"
                + ");";
        db.execSQL(dbCreateStatement);

        dbCreateStatement = "CREATE TABLE userinfo_quotas "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "quota STRING NOT NULL UNIQUE, "
                + "current BIGINTEGER DEFAULT 0,"
                + "max BIGINTEGER DEFAULT -1"
                + ");";
        db.execSQL(dbCreateStatement);

        dbCreateStatement = "CREATE TABLE userinfo_account "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "language String,"
                + "osServiceId INTEGER,"
                + "systemVersion INTEGER,"
                + "schemaVersion INTEGER,"
                + "lastAccessMillis INTEGER"
                + ");";
        db.execSQL(dbCreateStatement);
    }

    /**
     * Deletes resource_info rows that no resource_container row lists as a child, except alias
     * containers, and returns the total deleted. Deleting a container cascades its link rows away
     * and orphans its children, so the delete repeats until a pass removes nothing. For an
     * unlisted folder A holding file B, pass one deletes A, pass two deletes B and pass three
     * deletes 0, giving 2.
     */
    protected int purgeStaleChildren(SQLiteDatabase db) {
        // Compares against the lower-cased alias-container value with LIKE, which in SQLite
        // ignores ASCII case, so alias rows stored in any case are kept. Rows with a NULL
        // resourceType also survive, because the comparison yields NULL.
        final String excludeAliaesDirsFromCleanup = " AND resource_info.resourceType"
                + " NOT LIKE \"" + ResourceType.ALIASCONTAINER.getValue().toLowerCase() + "\"";
        // The LEFT JOIN leaves parent_id NULL exactly for rows that appear in no link as a child.
        final String resourceUrisNotMapped = "SELECT resourceURI FROM resource_info LEFT JOIN resource_container ON resource_info.resourceURI = resource_container.child_id WHERE resource_container.parent_id IS NULL" + excludeAliaesDirsFromCleanup;
        int purgeCount = 0;
        int deleted;
        int loops = 0;
        do {
            deleted = db.delete("resource_info", "resourceURI"
                    + " IN ( " + resourceUrisNotMapped + " )", null);
            loops++;
            purgeCount += deleted;
        } while (deleted > 0);
        return purgeCount;
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w(LOGTAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // drop old tables
        if (oldVersion < 18) {
            db.execSQL("DROP TABLE IF EXISTS resource_info");
            db.execSQL("DROP TABLE IF EXISTS resource_container");
            db.execSQL("DROP TABLE IF EXISTS resource_meta");
            db.execSQL("DROP TABLE IF EXISTS shares");
            db.execSQL("DROP TABLE IF EXISTS userinfo_aliases");
            db.execSQL("DROP TABLE IF EXISTS userinfo_limts");
            db.execSQL("DROP TABLE IF EXISTS userinfo_quotas");
            db.execSQL("DROP TABLE IF EXISTS userinfo_account");
            // create new tables
            onCreate(db);
        }
    }

    /**
     * Empties every table but keeps the schema. With foreign keys on, deleting resource_info first
     * already cascades into resource_container and resource_meta.
     */
    public void deleteEverythingFromAllTables(SQLiteDatabase db) {
        db.delete("resource_info", null, null);
        db.delete("resource_container", null, null);
        db.delete("resource_meta", null, null);
        db.delete("shares", null, null);
        db.delete("userinfo_aliases", null, null);
        db.delete("userinfo_limts", null, null);
        db.delete("userinfo_quotas", null, null);
        db.delete("userinfo_account", null, null);
    }

    public static boolean deleteDatabase(Context context, final UserId internalUserId) {
        // Returns the Context result, which is false when no file was removed. A cached helper for
        // the id stays in the map.
        return context.deleteDatabase(getDatabaseName(internalUserId));
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Read-only connections skip both steps. SQLite leaves foreign keys off on each new
        // connection; without them the cascades would not fire, and the purge would stop after a
        // single pass.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
            purgeStaleChildren(db);
        }
    }

    /**
     * Takes this user's entry out of the map and closes the helper stored for it, under the same
     * class lock as getInstance, so a later getInstance opens a fresh helper.
     */
    public void release() {
        synchronized (RestFSDatabaseHelper.class) {
            final RestFSDatabaseHelper dbHelper = mUsernameToDbHelperInstance.remove(internalUserId);
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    public static synchronized void releaseAllInstances() {
        // Removing entries through the iterator avoids a ConcurrentModificationException while
        // walking the map; each helper is closed after its entry is gone.
        for (Iterator<Map.Entry<UserId, RestFSDatabaseHelper>> it = mUsernameToDbHelperInstance.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<UserId, RestFSDatabaseHelper> thisEntry = it.next();
            final RestFSDatabaseHelper dbHelper = thisEntry.getValue();
            it.remove();
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

}
