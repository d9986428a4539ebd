package com.meltarix.portal.android.lib.smartdrive.business;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.smartdrive.utils.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * ContentProvider for resources, their containers, meta data and user info, kept in one database per user.
 * Check for {@link #getUsernameFromUri(android.net.Uri)} for further details.
 */
public class RestFSContentProvider extends ContentProvider {

    private static final String LOGTAG = "RestFS ContentProvider";
    public static final String LOGTAG_NOTIFICATIONS = "Notifications";
    /**
     * MIME type that getType reports for uris addressing a set of rows, as opposed to
     * CONTENT_ITEM_TYPE for a single row.
     */
    private static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.einsundeins.remoteresource";

    private static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.einsundeins.remoteresources_uri";

    /**
     * Segment names that also occur in the patterns registered by init(), which spells them out as
     * literals, so a change here has to be mirrored there. PATH_ALL as last segment makes query
     * read the children of every container, because no parent filter is set then.
     */
    public static final String PATH_ALL = "ALL";
    public static final String PATH_BY_ID = "localID";
    public static final String PATH_RESOURCE = "resource";
    public static final String PATH_RESOURCE_ALIAS = "resourceAlias";
    public static final String PATH_RESOURCE_TEMP = "resourceTemp";
    public static final String PATH_RESOURCE_UPLOAD = "resourceUpload";
    public static final String PATH_UPSERT = "upsert";

    /**
     * Match codes are grouped by tens: 1x for resource_info, 2x for containers and the joined
     * children view, 3x for metadata, 4x for user info tables, 5x for shares and the all-tables
     * delete. Only their distinctness matters, and each must differ from UriMatcher.NO_MATCH,
     * which is -1.
     */
    private static final int MATCH_RESOURCES_ALL = 10;
    private static final int MATCH_RESOURCE_ALL_MODE_UPSERT = 11;
    private static final int MATCH_RESOURCE_BY_URI = 12;
    private static final int MATCH_RESOURCE_BY_ALIAS_URI = 13;
    private static final int MATCH_RESOURCE_BY_INTERNAL_ID = 14;
    private static final int MATCH_RESOURCE_TEMP_BY_URI = 15;
    private static final int MATCH_RESOURCES_TEMP_ALL = 16;

    private static final int MATCH_CONTAINER_ALL = 20;
    private static final int MATCH_CONTAINER_ALL_MODE_UPSERT = 21;
    private static final int MATCH_CONTAINER_BY_URI = 22;
    private static final int MATCH_CONTAINER_ENTRY = 23;
    private static final int MATCH_CONTAINER_CHILDREN_BY_URI = 24;
    private static final int MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI = 25;
    private static final int MATCH_RESOURCES_JOINED_ALL = 26;

    private static final int MATCH_META_ALL = 31;
    private static final int MATCH_META_ALL_MODE_UPSERT = 32;
    private static final int MATCH_META_BY_URI = 33;
    private static final int MATCH_META_BY_ID = 34;
    private static final int MATCH_META_BY_ALIAS_URI = 35;

    private static final int MATCH_SYSTEM_ALIASES_ALL = 40;
    private static final int MATCH_SYSTEM_ALIASES_BY_KEY = 41;
    private static final int MATCH_SYSTEM_LIMITS_ALL = 42;
    private static final int MATCH_SYSTEM_QUOTAS_ALL = 43;
    private static final int MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY = 44;
    private static final int MATCH_SYSTEM_ACCOUNT_ALL = 45;
    private static final int MATCH_SYSTEM_ACCOUNT_BY_ID = 46;
    private static final int MATCH_SHARES_ALL = 50;

    /**
     * Accepted only by delete, where it empties every table through the database helper instead of
     * a single table.
     */
    private static final int MATCH_ALL_TABLES = 51;

    /**
     * Set when a purge of no longer needed files was requested during a batch.
     */
    private boolean mRequirePurge = false;

    /** True if currently within a batch operation */
    private Boolean mInBatchMode = false;

    /**
     * Static, so all instances share one matcher and its patterns; until init() has run, match
     * returns NO_MATCH and every operation takes its throwing default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * @return The authorty for this ContentProvider
     */
    public String getAuthority() {
        return Contract.providerAuthority;
    }

    public Uri getAuthorityUrl() {
        return Contract.baseURI;
    }

    public Uri getUriEntries() {
        return Uri.withAppendedPath(getAuthorityUrl(), "entries");
    }

    public Uri getUriEntriesOfFolder() {
        return Uri.withAppendedPath(getUriEntries(), "in_folder");
    }


    /**
     * Each operation resolves the helper for the user named by its own uri, so requests for
     * different users reach different databases; the helper is fetched on every call rather than
     * held in a field.
     */
    private RestFSDatabaseHelper getDbHelper(UserId internalUserId) {
        return RestFSDatabaseHelper.getInstance(getContext(), internalUserId);
    }

    /**
     * Every pattern starts with '*', which accepts any first segment, so the user part of the uri
     * never decides which code matches; '#' accepts digits only, so a non-numeric localID yields
     * NO_MATCH. Contract.initBaseUris runs first because getAuthority reads
     * Contract.providerAuthority for each pattern.
     */
    public void init() {
        Contract.initBaseUris(getContext());
        sURIMatcher.addURI(getAuthority(), "*/container", MATCH_CONTAINER_ALL);
        sURIMatcher.addURI(getAuthority(), "*/container/localID/#", MATCH_CONTAINER_ENTRY);
        sURIMatcher.addURI(getAuthority(), "*/container/upsert", MATCH_CONTAINER_ALL_MODE_UPSERT);
        // Must stay ahead of the wildcard on the next line: UriMatcher tries sibling patterns in
        // the order they were added and takes the first hit, so swapping them would send
        // '.../container/resource/ALL' to MATCH_CONTAINER_CHILDREN_BY_URI.
        sURIMatcher.addURI(getAuthority(), "*/container/resource/ALL", MATCH_RESOURCES_JOINED_ALL);
        sURIMatcher.addURI(getAuthority(), "*/container/resource/*", MATCH_CONTAINER_CHILDREN_BY_URI);
        sURIMatcher.addURI(getAuthority(), "*/container/resourceAlias/*", MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI);
        // Temp children share the code of regular children, so query serves them from the joined
        // view as well, filtered by the parent 'resourceTemp/<last segment>'.
        sURIMatcher.addURI(getAuthority(), "*/container/resourceTemp/*", MATCH_CONTAINER_CHILDREN_BY_URI);

        sURIMatcher.addURI(getAuthority(), "*/resource/meta", MATCH_META_ALL);
        sURIMatcher.addURI(getAuthority(), "*/resource/meta/upsert", MATCH_META_ALL_MODE_UPSERT);
        sURIMatcher.addURI(getAuthority(), "*/resource/meta/localID/#", MATCH_META_BY_ID);
        sURIMatcher.addURI(getAuthority(), "*/resource/meta/resource/*", MATCH_META_BY_URI);
        sURIMatcher.addURI(getAuthority(), "*/resource/meta/resourceAlias/*", MATCH_META_BY_ALIAS_URI);

        sURIMatcher.addURI(getAuthority(), "*/resource", MATCH_RESOURCES_ALL);
        sURIMatcher.addURI(getAuthority(), "*/resource/upsert", MATCH_RESOURCE_ALL_MODE_UPSERT);
        sURIMatcher.addURI(getAuthority(), "*/resource/localID/#", MATCH_RESOURCE_BY_INTERNAL_ID);
        sURIMatcher.addURI(getAuthority(), "*/resource/resource/*", MATCH_RESOURCE_BY_URI);
        sURIMatcher.addURI(getAuthority(), "*/resource/resourceAlias/*", MATCH_RESOURCE_BY_ALIAS_URI);
        sURIMatcher.addURI(getAuthority(), "*/resource/resourceAlias/*", MATCH_RESOURCE_BY_ALIAS_URI);

        // temp-resource knowledge
        sURIMatcher.addURI(getAuthority(), "*/resource/resourceTemp", MATCH_RESOURCES_TEMP_ALL);
        sURIMatcher.addURI(getAuthority(), "*/resource/resourceTemp/*", MATCH_RESOURCE_TEMP_BY_URI);

        // system-tables
        sURIMatcher.addURI(getAuthority(), "*/userinfo/aliases", MATCH_SYSTEM_ALIASES_ALL);
        sURIMatcher.addURI(getAuthority(), "*/userinfo/aliases/*", MATCH_SYSTEM_ALIASES_BY_KEY);
        sURIMatcher.addURI(getAuthority(), "*/userinfo/limits", MATCH_SYSTEM_LIMITS_ALL);
        sURIMatcher.addURI(getAuthority(), "*/userinfo/quotas", MATCH_SYSTEM_QUOTAS_ALL);
        sURIMatcher.addURI(getAuthority(), "*/userinfo/quotas/*", MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY);
        sURIMatcher.addURI(getAuthority(), "*/userinfo/account", MATCH_SYSTEM_ACCOUNT_ALL);
        sURIMatcher.addURI(getAuthority(), "*/userinfo/account" + "/localID/#", MATCH_SYSTEM_ACCOUNT_BY_ID);

        sURIMatcher.addURI(getAuthority(), "*/shares", MATCH_SHARES_ALL);

        // special query for tables
        sURIMatcher.addURI(getAuthority(), "*/allTables", MATCH_ALL_TABLES);
    }

    /**
     * @param uri the Uri
     * @return the singular- or plural-type name
     */
    @Override
    public String getType(Uri uri) {
        // Codes missing from both lists, NO_MATCH included, end in IllegalArgumentException.
        switch (sURIMatcher.match(uri)) {
            case MATCH_RESOURCES_ALL:
            case MATCH_RESOURCE_ALL_MODE_UPSERT:
            case MATCH_RESOURCES_TEMP_ALL:
                return CONTENT_DIR_TYPE;

            case MATCH_RESOURCE_BY_URI:
            case MATCH_RESOURCE_TEMP_BY_URI:
                return CONTENT_ITEM_TYPE;

            case MATCH_CONTAINER_ALL:
            case MATCH_CONTAINER_CHILDREN_BY_URI:
            case MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI:
            case MATCH_META_ALL:
            case MATCH_META_ALL_MODE_UPSERT:
            case MATCH_SYSTEM_ALIASES_ALL:
            case MATCH_SYSTEM_LIMITS_ALL:
            case MATCH_SYSTEM_QUOTAS_ALL:
            case MATCH_SYSTEM_ACCOUNT_ALL:
            case MATCH_SHARES_ALL:
                return CONTENT_DIR_TYPE;

            case MATCH_CONTAINER_BY_URI:
            case MATCH_CONTAINER_ENTRY:
            case MATCH_META_BY_URI:
            case MATCH_SYSTEM_ALIASES_BY_KEY:
            case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
            case MATCH_SYSTEM_ACCOUNT_BY_ID:
                return CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    /**
     * Sets up the uri matcher upon creation
     */
    @Override
    public boolean onCreate() {
        // No database is opened here; only the shared matcher is filled, which every later call
        // depends on.
        init();
        return true;
    }


    /**
     * Only collection uris accept inserts. The returned uri is built from a resolved key rather
     * than the row id, so it can be returned even when an upsert fell back to an update; when
     * values carry a name, name_normalized is derived before anything is written.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The user is taken from the uri before the match is checked, so even an unsupported uri
        // opens that user's writable database first.
        UserId internalUserId = getUsernameFromUri(uri);
        RestFSDatabaseHelper dbHelper = getDbHelper(internalUserId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // -1 is what insertWithOnConflict returns on failure and when CONFLICT_IGNORE skipped a
        // row; it also stays -1 when the insert throws, so all three paths reach the fallback
        // below.
        long id = -1;
        int match = sURIMatcher.match(uri);

        // maybe we should do this even before, to make usage easier
        ensureNormalizedName(values);

        switch (match) {
            // handle all supported types
            case MATCH_RESOURCES_ALL:
            case MATCH_RESOURCE_ALL_MODE_UPSERT:
            case MATCH_RESOURCES_TEMP_ALL:
            case MATCH_CONTAINER_ALL:
            case MATCH_CONTAINER_ALL_MODE_UPSERT:
            case MATCH_META_ALL:
            case MATCH_META_ALL_MODE_UPSERT:
            case MATCH_SYSTEM_ALIASES_ALL:
            case MATCH_SYSTEM_LIMITS_ALL:
            case MATCH_SYSTEM_QUOTAS_ALL:
            case MATCH_SYSTEM_ACCOUNT_ALL:
            case MATCH_SHARES_ALL: {

                String operation = "";
                String table = getTable(match);
                String resource = uri.getLastPathSegment();

                // Picks the key used for the returned uri and for the update fallback: the
                // resourceURI value, else resource_id, else the last two path segments, with
                // parent_id overriding all of them. E.g. values {resourceURI='docs/a'} give
                // 'docs/a', while a uri '<user>/resource' with neither key gives
                // '<user>/resource'.
                if (values.containsKey("resourceURI")) {
                    resource = values.getAsString("resourceURI");
                } else if (values.containsKey("resource_id")) {
                    resource = values.getAsString("resource_id");
                } else if (uri.getPathSegments().size() > 1) {
                    resource = uri.getPathSegments().get(uri.getPathSegments().size() - 2) + "/" + uri
                            .getLastPathSegment();
                }

                // Container rows carry parent_id, so for them the parent becomes the key and the
                // returned uri names the parent rather than the child.
                if (values.containsKey("parent_id")) {
                    resource = values.getAsString("parent_id");
                }

                // Any failure below is logged with the operation text and rethrown as
                // IllegalArgumentException; the finally block still notifies the parent named in
                // parent_id, whether the insert succeeded or not.
                try {
                    try {
                        operation = "1) db.insert(table, null, values) table=" + table + " values=" + values;
                        int conflictStrategy = getInsertConflictStrategy(match);
                        // Exceptions from the insert are swallowed here so that a conflict under
                        // CONFLICT_FAIL ends in id -1 and the upsert fallback still gets its
                        // chance.
                        id = db.insertWithOnConflict(table, null, values, conflictStrategy);
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Could not insert" + values, e);
                    }

                    // Fallback on -1: the upsert-capable codes update the existing row whose key
                    // column equals the resolved key. E.g. a meta upsert with only resource_id
                    // 'docs/a' whose row exists is ignored by the insert, then becomes an update
                    // of resource_meta where resource_id = 'docs/a'. The aliases collection is
                    // listed too, so a failing alias insert also falls back to an update by key.
                    if (id == -1) {
                        switch (match) {
                            case MATCH_RESOURCE_ALL_MODE_UPSERT:
                            case MATCH_META_ALL_MODE_UPSERT:
                            case MATCH_SYSTEM_ALIASES_ALL: {
                                String uriLabel;
                                switch (match) {
                                    case MATCH_META_ALL_MODE_UPSERT:
                                        uriLabel = "resource_id";
                                        break;
                                    case MATCH_SYSTEM_ALIASES_ALL:
                                        uriLabel = "key";
                                        break;
                                    default:
                                        uriLabel = "resourceURI";
                                        break;
                                }

                                operation = "2) db.update(table, values, " + uriLabel + " + \" = ?\", new String[]{" + resource + "}) table=" + table + ", values=" + values + ", resource=" + resource;
                                // The row count is only logged; an update that touches no row
                                // still returns a uri and does not throw.
                                int updates = 0;
                                try {
                                    updates = db.update(table, values, uriLabel + " = ?",
                                            new String[]{resource});
                                } catch (SQLiteException e) {
                                    Log.e(LOGTAG, "error updating", e);
                                }

                                Log.w(LOGTAG, "Could not insert thus used update for resource: " + resource + " updates=" + updates);
                                notifyParentContainer(uri);
                                break;
                            }
                            // Temp inserts use CONFLICT_REPLACE, so -1 here means the insert
                            // really failed; the java.sql.SQLException thrown is caught by the
                            // outer catch and reaches the caller as IllegalArgumentException.
                            case MATCH_RESOURCES_TEMP_ALL: {
                                throw new SQLException("Could not imsert temp resource for " + uri);
                            }
                            case MATCH_CONTAINER_ALL_MODE_UPSERT:
                                // an ignored container insert still returns its uri
                                break;
                            // Every other collection code, such as plain resource or share
                            // inserts, treats -1 as an error.
                            default: {
                                throw new SQLException("Could not insert or upsert for " + uri);
                            }
                        }
                    }

                    // return the uri for the inserted entry
                    // even on update.
                    if (match == MATCH_RESOURCES_TEMP_ALL) {
                        // Temp inserts return a uri for the regular resource: path() replaces the
                        // whole path, so '.../<user>/resource/resourceTemp' with resourceURI
                        // 'docs/a' becomes '<authority>/resource/docs/a'.
                        return uri.buildUpon().path(PATH_RESOURCE).appendEncodedPath(values.getAsString(
                                "resourceURI")).build();
                    } else {
                        // Appended as already encoded, so slashes in the key remain path
                        // separators, e.g. '.../<user>/resource' plus 'docs/a' gives
                        // '.../<user>/resource/docs/a'.
                        return uri.buildUpon().appendEncodedPath(resource).build();
                    }

                } catch (Exception e) {
                    String errorMessage = ("Error inserting into " + resource + ": " + values + "[" + operation + "]");
                    Log.e(LOGTAG, errorMessage, e);

                    // DEBUG
                    String parentId = values.getAsString("child_id");
                    if (parentId != null) {
                        Cursor cursor = db.query("resource_info",
                                null,
                                "resourceURI = ?",
                                new String[]{parentId},
                                null,
                                null,
                                null);
                        cursor.moveToFirst();
                        cursor.close();
                    }

                    parentId = values.getAsString("child_id");
                    if (parentId != null) {
                        Cursor secondCursor = db.query("resource_info",
                                null,
                                "resourceURI = ?",
                                new String[]{parentId},
                                null,
                                null,
                                null);
                        secondCursor.moveToFirst();
                        secondCursor.close();
                    }

                    // The cause is kept so callers still see the original database error.
                    throw new IllegalArgumentException(errorMessage, e);
                } finally {
                    if (values.containsKey("parent_id")) {
                        notifyParentContainer(values.getAsString
                                ("parent_id"), internalUserId);
                    }
                }
            }
            // Single-entry and joined uris are rejected; an insert must target the collection uri
            // of its table.
            case MATCH_RESOURCE_BY_URI:
            case MATCH_RESOURCE_BY_ALIAS_URI:
            case MATCH_RESOURCE_TEMP_BY_URI:
            case MATCH_CONTAINER_BY_URI:
            case MATCH_CONTAINER_ENTRY:
            case MATCH_META_BY_URI:
            case MATCH_META_BY_ID:
            case MATCH_META_BY_ALIAS_URI:
            case MATCH_SYSTEM_ALIASES_BY_KEY:
            case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
            case MATCH_SYSTEM_ACCOUNT_BY_ID:
                throw new UnsupportedOperationException("Can not insert below a single entry. Please use" +
                        " the baseUri for all entries as Uri instead of " + uri);

            case MATCH_CONTAINER_CHILDREN_BY_URI:
            case MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI:
                throw new UnsupportedOperationException("Can not insert below a joined table. Please use" +
                        " the baseUri for all entries as Uri instead of " + uri);
            // Codes with no insert case, such as the joined ALL view and the all-tables uri, end
            // here, as does NO_MATCH.
            default:
                throw new UnsupportedOperationException("URI: '" + uri + "' not yet implemented");
        }

    }

    /**
     * Keeps name_normalized derived from name through ResourceHelper.normalizeFileName; values
     * without a name are left as they are. Only insert calls it, and it changes the caller's
     * ContentValues in place.
     */
    private void ensureNormalizedName(ContentValues values) {
        if (values.containsKey("name")) {
            values.put("name_normalized",
                    ResourceHelper.normalizeFileName(values.getAsString
                            ("name")));
        }
    }

    /**
     * Chooses how SQLite treats a constraint conflict for the insert in insert(): the upsert codes
     * ignore it, temp rows replace the old row, and everything else fails.
     */
    private int getInsertConflictStrategy(int match) {
        int conflictStrategy;
        switch (match) {
            case MATCH_RESOURCE_ALL_MODE_UPSERT:
            case MATCH_META_ALL_MODE_UPSERT:
            case MATCH_CONTAINER_ALL_MODE_UPSERT:
                // a failed insert is turned into an update by the caller
                conflictStrategy = SQLiteDatabase.CONFLICT_IGNORE;
                break;

            // Replacing deletes the conflicting row and writes the new one, so repeated temp
            // inserts for the same key do not collide.
            case MATCH_RESOURCES_TEMP_ALL:
                conflictStrategy = SQLiteDatabase.CONFLICT_REPLACE;
                break;

            // Inside applyBatch a conflict rolls back the whole transaction; outside it only the
            // current statement fails. mInBatchMode is a Boolean and is unboxed here.
            default:
                conflictStrategy = (mInBatchMode) ? SQLiteDatabase.CONFLICT_ROLLBACK : SQLiteDatabase.CONFLICT_FAIL;
                break;
        }
        return conflictStrategy;
    }

    /**
     * Not synchronized, unlike the write methods, so it does not wait for the provider's monitor
     * held by writes and applyBatch. Plain codes read one table with a fixed filter, children
     * codes read the joined view.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        RestFSDatabaseHelper dbHelper = getDbHelper(getUsernameFromUri(uri));
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<String> pathSegments = uri.getPathSegments();
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
            case MATCH_RESOURCES_ALL:
            case MATCH_RESOURCE_BY_URI:
            case MATCH_RESOURCE_BY_ALIAS_URI:
            case MATCH_RESOURCE_BY_INTERNAL_ID:
            case MATCH_RESOURCES_TEMP_ALL:
            case MATCH_CONTAINER_ALL:
            case MATCH_CONTAINER_BY_URI:
            case MATCH_CONTAINER_ENTRY:
            case MATCH_META_ALL:
            case MATCH_META_BY_URI:
            case MATCH_META_BY_ID:
            case MATCH_META_BY_ALIAS_URI:
            case MATCH_SYSTEM_ALIASES_ALL:
            case MATCH_SYSTEM_ALIASES_BY_KEY:
            case MATCH_SYSTEM_LIMITS_ALL:
            case MATCH_SYSTEM_QUOTAS_ALL:
            case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
            case MATCH_SYSTEM_ACCOUNT_ALL:
            case MATCH_SYSTEM_ACCOUNT_BY_ID:
            case MATCH_SHARES_ALL: {
                // Only the last segment is used here: '.../<user>/resource/localID/7' gives '_id =
                // ?' with '7', and '.../<user>/resource/resource/abc' gives 'resourceURI = ?' with
                // 'abc'.
                String resource = pathSegments.get(pathSegments.size() - 1);
                String table = getTable(sURIMatcher.match(uri));
                String matchedSelection = buildSelection(sURIMatcher.match(uri));
                String[] matchedSelectionArgs =
                        buildSelectionArgs(sURIMatcher.match(uri), resource);

                // The match's fixed filter and its argument come first and the caller's after, so
                // placeholders and arguments line up.
                String usedSelection = mergeSelection(matchedSelection, selection);
                String[] usedSelectionArgs = mergeSelectionArgs(matchedSelectionArgs, selectionArgs);
                cursor = db.query(
                        table, projection, usedSelection, usedSelectionArgs, null, null,
                        orderBy);
                break;
            }

            case MATCH_RESOURCE_TEMP_BY_URI:
            case MATCH_CONTAINER_CHILDREN_BY_URI:
            case MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI:
            case MATCH_RESOURCES_JOINED_ALL: {
                String parent = null;
                // E.g. '.../<user>/container/resource/abc' yields the parent 'resource/abc', which
                // becomes the where clause of the joined query.
                if (!uri.getLastPathSegment().equals(PATH_ALL)) {
                    // if not all are specified we expect a given resource
                    // for all we need null, as buildBaseQueryWithChildren will have no where clause.
                    parent = pathSegments.get(pathSegments.size() - 2) + "/" + uri.getLastPathSegment();
                }

                SQLiteQueryBuilder qb = buildBaseQueryWithChildren(parent);
                // Here the caller's selection and arguments come first and the match's part
                // second, again in matching order; for the children codes the match adds nothing.
                String usedfilter = mergeSelection(selection, buildSelection(sURIMatcher.match(uri)));
                String[] usedFilterValues = mergeSelectionArgs(selectionArgs, buildSelectionArgs(sURIMatcher.match
                        (uri), uri.getLastPathSegment()));
                // The left joins can return several rows per resource, one per matching container,
                // meta or share row; grouping by resourceURI returns one row per resource.
                String groupBy = "resource_info.resourceURI";

                cursor = qb.query(db, projection, usedfilter, usedFilterValues, groupBy, null, orderBy, null);
                break;

            }
            default: {
                throw new UnsupportedOperationException("URI: '" + uri + "' not yet implemented ");
            }
        }

        // Observers of the returned cursor hear of changes only when notifyChange is called for
        // this uri; the notify hooks in this class are empty, so that depends on a subclass.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Updates rows of one table chosen by the uri, restricted by a fixed filter from the uri; a
     * change that can leave files without a row triggers a purge.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String incomingSelection, String[] incomingSelectionArgs) {
        UserId internalUserId = getUsernameFromUri(uri);

        RestFSDatabaseHelper dbHelper = getDbHelper(internalUserId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<String> pathSegments = uri.getPathSegments();

        switch (sURIMatcher.match(uri)) {
            case MATCH_RESOURCES_ALL:
            case MATCH_RESOURCE_BY_URI:
            case MATCH_RESOURCE_BY_ALIAS_URI:
            case MATCH_RESOURCE_TEMP_BY_URI:
            case MATCH_RESOURCES_TEMP_ALL:
            case MATCH_RESOURCE_BY_INTERNAL_ID:
            case MATCH_CONTAINER_ALL:
            case MATCH_CONTAINER_BY_URI:
            case MATCH_CONTAINER_ENTRY:
            case MATCH_META_ALL:
            case MATCH_META_BY_URI:
            case MATCH_META_BY_ID:
            case MATCH_META_BY_ALIAS_URI:
            case MATCH_SYSTEM_ALIASES_ALL:
            case MATCH_SYSTEM_ALIASES_BY_KEY:
            case MATCH_SYSTEM_LIMITS_ALL:
            case MATCH_SYSTEM_QUOTAS_ALL:
            case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
            case MATCH_SYSTEM_ACCOUNT_ALL:
            case MATCH_SYSTEM_ACCOUNT_BY_ID:
            case MATCH_SHARES_ALL: {

                String resource = null;
                // Key and id lookups use just the last segment, e.g. ".../userinfo/aliases/home" gives
                // "home"; other single entries join the last two segments, e.g.
                // ".../resource/resource/abc" gives "resource/abc".
                if (pathSegments.size() > 1) {
                    switch (sURIMatcher.match(uri)) {
                        case MATCH_SYSTEM_ALIASES_BY_KEY:
                        case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
                        case MATCH_RESOURCE_BY_INTERNAL_ID:
                        case MATCH_CONTAINER_ENTRY:
                        case MATCH_META_BY_ID:
                        case MATCH_SYSTEM_ACCOUNT_BY_ID:
                            resource = uri.getLastPathSegment();
                            break;

                        default:

                            resource = pathSegments.get(pathSegments.size() - 2) + "/" + uri
                                    .getLastPathSegment();
                    }
                } else {
                    Log.w(LOGTAG, "Could not get resource key from Uri: " + uri);
                }

                String table = getTable(sURIMatcher.match(uri));
                String selection = buildSelection(sURIMatcher.match(uri));
                String[] selectionArgs = buildSelectionArgs(sURIMatcher.match(uri), resource);

                // Fixed part first, as in query, so the argument built from the uri key precedes
                // the caller's arguments.
                String usedSelection = mergeSelection(selection, incomingSelection);
                String[] usedSelectionArgs = mergeSelectionArgs(selectionArgs, incomingSelectionArgs);

                // some matches need the referenced resource injected into the values
                this.injectParent(sURIMatcher.match(uri), uri, values);

                // A failing update is logged and counted as zero rows, so it is neither thrown nor
                // followed by a purge or a notification.
                int rowsUpdated = 0;
                try {
                    rowsUpdated = db.update(table, values, usedSelection, usedSelectionArgs);
                } catch (Exception exception) {
                    Log.w(LOGTAG, "Could not update uri: " + uri + "->" + values);
                }
                if (rowsUpdated > 0) {

                    // A resource update needs a purge only when it changes resourceURI, since the
                    // purge matches files on disk against resourceURI values; every container
                    // update triggers one.
                    boolean needsPurge = false;
                    switch (sURIMatcher.match(uri)) {

                        case MATCH_RESOURCES_ALL:
                        case MATCH_RESOURCE_BY_URI:
                        case MATCH_RESOURCE_BY_ALIAS_URI:
                        case MATCH_RESOURCE_BY_INTERNAL_ID:
                            needsPurge = (values.containsKey("resourceURI"));
                            break;
                        case MATCH_CONTAINER_ALL:
                        case MATCH_CONTAINER_BY_URI:
                        case MATCH_CONTAINER_ENTRY:
                            needsPurge = true;
                    }

                    // Within applyBatch the purge is only flagged and runs after the transaction
                    // has ended.
                    if (needsPurge) {
                        requestPurge(internalUserId);
                    }
                    notifyParentContainer(uri);
                }
                return rowsUpdated;
            }
            default: {
                throw new UnsupportedOperationException("URI: '" + uri + "' not yet implemented - have you forgotten "
                        + "to use UrlEncode.encode on paths?");
            }
        }
    }

    /**
     * Hook to notify about a change below the given parent; does nothing by default.
     */
    protected void notifyParentContainer(String resource, UserId internalUserId) {
    }

    /**
     * Hook to notify about a change of the given uri; does nothing by default.
     */
    protected void notifyParentContainer(Uri resourceUri) {
    }

    /**
     * Deletes the entries matched by the given uri, restricted further by the given selection.
     * <p/>
     * If something was deleted, a purge is requested and the parent is notified.
     *
     * @param uri           the uri - may contain a resource-key as last path segment.
     * @param selection     additional selection, appended to the selection of the uri
     * @param selectionArgs additional arguments, appended to the arguments of the uri
     * @return number of items deleted, -1 when all tables were cleared
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        UserId internalUserId = getUsernameFromUri(uri);
        RestFSDatabaseHelper dbHelper = getDbHelper(internalUserId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<String> pathSegments = uri.getPathSegments();

        int dropedItems;
        switch (sURIMatcher.match(uri)) {
            case MATCH_RESOURCES_ALL:
            case MATCH_RESOURCE_BY_URI:
            case MATCH_RESOURCE_BY_ALIAS_URI:
            case MATCH_RESOURCE_TEMP_BY_URI:
            case MATCH_RESOURCES_TEMP_ALL:
            case MATCH_CONTAINER_ALL:
            case MATCH_CONTAINER_BY_URI:
            case MATCH_CONTAINER_ENTRY:
            case MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI:
            case MATCH_META_ALL:
            case MATCH_META_BY_URI:
            case MATCH_META_BY_ID:
            case MATCH_META_BY_ALIAS_URI:
            case MATCH_SYSTEM_ALIASES_ALL:
            case MATCH_SYSTEM_LIMITS_ALL:
            case MATCH_SYSTEM_QUOTAS_ALL:
            case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
            case MATCH_SYSTEM_ACCOUNT_ALL:
            case MATCH_SYSTEM_ACCOUNT_BY_ID:
            case MATCH_SHARES_ALL: {


                // Only the last segment feeds the fixed filter, e.g.
                // '.../<user>/resource/meta/localID/7' deletes from resource_meta where '_id = ?'
                // with '7'. The children-by-alias code has no fixed filter, so its delete on
                // resource_container is bounded only by the caller's selection.
                String resource = pathSegments.get(pathSegments.size() - 1);
                String fixedSelection = buildSelection(sURIMatcher.match(uri));
                String[] fixedSelectionArgs = buildSelectionArgs(sURIMatcher.match(uri), resource);

                // Unlike mergeSelection, the two parts are joined by a single space, so a caller's
                // selection must bring its own operator: fixed 'resourceURI = ?' plus 'AND
                // resourceType = ?' gives 'resourceURI = ? AND resourceType = ?'.
                if (selection == null) {
                    selection = fixedSelection;
                } else if (fixedSelection != null) {
                    // Sort of "AND
                    selection = fixedSelection + " " + selection;
                }

                // Fixed arguments go first to match the order of the placeholders above.
                if (selectionArgs == null) {
                    selectionArgs = fixedSelectionArgs;
                } else if (fixedSelectionArgs != null) {
                    List<String> fixed = new ArrayList<String>(Arrays.asList(fixedSelectionArgs));
                    fixed.addAll(Arrays.asList(selectionArgs));
                    selectionArgs = fixed.toArray(new String[fixed.size()]);
                }

                String table = getTable(sURIMatcher.match(uri));
                dropedItems = db.delete(table, selection, selectionArgs);

                // Any deletion may leave files without a row, so a purge is requested, deferred
                // while a batch runs.
                if (dropedItems > 0) {
                    requestPurge(internalUserId);
                    switch (sURIMatcher.match(uri)) {
                        case MATCH_CONTAINER_ALL: {
                            // the last selection argument is taken as the parent
                            if (selectionArgs == null || selectionArgs.length < 1)
                            {
                                // too few arguments
                                Log.w(LOGTAG,"To few args to get parent_id");
                            } else {
                                // The last argument is taken as the parent to notify, e.g.
                                // arguments ['docs/a', 'docs'] notify 'docs', so callers need to
                                // put the parent id last.
                                String parentID = selectionArgs[selectionArgs.length - 1];
                                notifyParentContainer(parentID, internalUserId);
                            }
                            break;
                        }

                        default:
                            notifyParentContainer(uri);
                    }

                }
                break;
            }

            // Empties every table through the helper and returns -1 rather than a count; no purge
            // is requested and no parent is notified.
            case MATCH_ALL_TABLES: {
                dropedItems = -1;
                dbHelper.deleteEverythingFromAllTables(db);
                break;
            }

            default: {
                String message = "URI: '" + uri + "' not yet implemented";
                Log.e(LOGTAG, "Unsupportetd Operation: " + message);
                throw new UnsupportedOperationException(message);
            }
        }
        return dropedItems;
    }

    /**
     * Constructs a selection that combines the selection built for the match and the incoming one.
     *
     * @param builtSelection the selection built for the match, e.g. on id or resourceURI; may be empty.
     * @param incomingOne    the incoming selection; may be empty.
     * @return the combined selection
     */
    protected String mergeSelection(String builtSelection, String incomingOne) {
        // When both parts are present the incoming text gets ' = ?' appended, so it is treated as
        // a bare column: built '_id = ?' and incoming 'parent_id' give '_id = ? AND (parent_id = ?
        // )', which needs two arguments. With an empty built part the incoming one is returned
        // unchanged, null included.
        String selection = incomingOne;
        if (!TextUtils.isEmpty(builtSelection)) {
            if (TextUtils.isEmpty(incomingOne)) {
                selection = builtSelection;
            } else {
                selection = builtSelection + " AND (" + incomingOne + " = ? )";
            }
        }
        return selection;
    }

    /**
     * Concatenates selection arguments, please see {@link #mergeSelection(String, String)}
     *
     * @param typeSpecificArgs the arguments built for the match; they come first.
     */
    protected String[] mergeSelectionArgs(String[] typeSpecificArgs,
            String[] incomingArgs) {
        // A null on either side yields the other array as it is, without copying; otherwise a new
        // array holds the type-specific arguments followed by the incoming ones.
        String[] selectionArgs;
        if (typeSpecificArgs != null) {
            if (incomingArgs == null) {
                selectionArgs = typeSpecificArgs;
            } else {
                ArrayList<String> selectionArgsList = new ArrayList<String>(typeSpecificArgs.length +
                        incomingArgs.length);
                for (String arg : typeSpecificArgs) {
                    selectionArgsList.add(arg);
                }

                for (String arg : incomingArgs) {
                    selectionArgsList.add(arg);
                }

                // Now allocate again
                selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
            }
        } else {
            selectionArgs = incomingArgs;
        }

        return selectionArgs;
    }

    /**
     * @param matchType the match-number of e.g. matchResourcesAll or like
     * @return builds a selection that either force a subset of the resuts or no selection at all.
     */
    protected String buildSelection(int matchType) {
        // Every code known here needs one argument or none, matching buildSelectionArgs; the
        // upsert codes and the all-tables code are unknown and throw.
        String selection;
        switch (matchType) {
            case MATCH_RESOURCES_ALL:
            case MATCH_RESOURCES_TEMP_ALL:
            case MATCH_CONTAINER_ALL:
            case MATCH_RESOURCES_JOINED_ALL:
            case MATCH_META_ALL:
            case MATCH_SYSTEM_ALIASES_ALL:
            case MATCH_SYSTEM_LIMITS_ALL:
            case MATCH_SYSTEM_QUOTAS_ALL:
            case MATCH_SYSTEM_ACCOUNT_ALL:
            case MATCH_CONTAINER_CHILDREN_BY_URI:
            case MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI:
            case MATCH_SHARES_ALL:
                // all have no restriction
                return null;

            // The alias variants filter on the same columns as their plain ones, resourceURI here
            // and resource_id for metadata, with the alias segment as the bound value.
            case MATCH_RESOURCE_BY_URI:
            case MATCH_RESOURCE_TEMP_BY_URI:
            case MATCH_RESOURCE_BY_ALIAS_URI:
                selection = "resourceURI = ?";
                break;

            case MATCH_CONTAINER_ENTRY:
            case MATCH_RESOURCE_BY_INTERNAL_ID:
            case MATCH_META_BY_ID:
            case MATCH_SYSTEM_ACCOUNT_BY_ID: {
                selection = "_id = ?";
                break;
            }
            case MATCH_CONTAINER_BY_URI: {
                selection = "parent_id = ?";
                break;
            }
            case MATCH_META_BY_ALIAS_URI:
            case MATCH_META_BY_URI: {
                selection = "resource_id = ?";
                break;
            }
            case MATCH_SYSTEM_ALIASES_BY_KEY:
                selection = "key = ?";
                break;
            case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
                selection = "quota = ?";
                break;

            default:
                throw new UnsupportedOperationException("Building selection for match " + matchType + " not yet" +
                        " implemented.");
        }
        return selection;
    }

    /**
     * @param matchType        the match-number of e.g. matchResourcesAll or like
     * @param lastUriSegment   the last segment of an uri, may be the id of the parent (like _id, key,
     *                         resourceURI, parent_id)
     * @return depending on matchType the seletctionArgs of the last segmentOnUri or null
     */
    protected String[] buildSelectionArgs(int matchType, String lastUriSegment) {
        // Returns the segment as a one-element array for every code whose buildSelection has a
        // placeholder and null where it has none; a null segment is passed on as a null argument.
        switch (matchType) {
            case MATCH_RESOURCES_ALL:
            case MATCH_RESOURCES_TEMP_ALL:
            case MATCH_CONTAINER_ALL:
            case MATCH_CONTAINER_CHILDREN_BY_URI:
            case MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI:
            case MATCH_RESOURCES_JOINED_ALL:
            case MATCH_META_ALL:
            case MATCH_SYSTEM_ALIASES_ALL:
            case MATCH_SYSTEM_LIMITS_ALL:
            case MATCH_SYSTEM_QUOTAS_ALL:
            case MATCH_SYSTEM_ACCOUNT_ALL:
            case MATCH_SHARES_ALL: {
                return null;
            }

            case MATCH_RESOURCE_BY_URI:
            case MATCH_RESOURCE_BY_ALIAS_URI:
            case MATCH_RESOURCE_TEMP_BY_URI:
            case MATCH_RESOURCE_BY_INTERNAL_ID:
            case MATCH_CONTAINER_BY_URI:
            case MATCH_CONTAINER_ENTRY:
            case MATCH_META_BY_URI:
            case MATCH_META_BY_ALIAS_URI:
            case MATCH_META_BY_ID:
            case MATCH_SYSTEM_ALIASES_BY_KEY:
            case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
            case MATCH_SYSTEM_ACCOUNT_BY_ID:
                return new String[]{lastUriSegment};

            default:
                throw new UnsupportedOperationException("Building selectionArgs for match " + matchType
                        + " not yet" + " implemented.");
        }
    }

    /**
     * @param matchType a match-type from the uri-Matcher, that needs to forward the us to a specific table.
     * @return the name of the table.
     */
    protected String getTable(int matchType) {
        // Upsert codes map to the same table as their collection code, since for them insert only
        // changes the conflict strategy.
        String table;
        switch (matchType) {
            case MATCH_CONTAINER_ALL:
            case MATCH_CONTAINER_ALL_MODE_UPSERT:
            case MATCH_CONTAINER_BY_URI:
            case MATCH_CONTAINER_ENTRY:
            case MATCH_CONTAINER_CHILDREN_BY_ALIAS_URI:
                table = "resource_container";
                break;

            case MATCH_RESOURCES_ALL:
            case MATCH_RESOURCE_ALL_MODE_UPSERT:
            case MATCH_RESOURCE_BY_INTERNAL_ID:
            case MATCH_RESOURCE_BY_URI:
            case MATCH_RESOURCE_BY_ALIAS_URI:
            case MATCH_RESOURCE_TEMP_BY_URI:
            case MATCH_RESOURCES_TEMP_ALL:
                table = "resource_info";
                break;

            // Children of a container span several tables, so query builds the joined view
            // instead; update and delete never reach this case because the code is not in their
            // lists.
            case MATCH_CONTAINER_CHILDREN_BY_URI:
                throw new UnsupportedOperationException("Please use Use buildBaseQueryWithChildren");

            case MATCH_META_ALL:
            case MATCH_META_ALL_MODE_UPSERT:
            case MATCH_META_BY_URI:
            case MATCH_META_BY_ID:
            case MATCH_META_BY_ALIAS_URI:
                table = "resource_meta";
                break;

            case MATCH_SYSTEM_ALIASES_ALL:
            case MATCH_SYSTEM_ALIASES_BY_KEY:
                table = "userinfo_aliases";
                break;

            case MATCH_SYSTEM_LIMITS_ALL:
                table = "userinfo_limts";
                break;

            case MATCH_SYSTEM_QUOTAS_ALL:
            case MATCH_SYSTEM_QUOTAS_ENTRY_BY_KEY:
                table = "userinfo_quotas";
                break;

            case MATCH_SYSTEM_ACCOUNT_ALL:
            case MATCH_SYSTEM_ACCOUNT_BY_ID:
                table = "userinfo_account";
                break;

            case MATCH_SHARES_ALL:
                table = "shares";
                break;

            default:
                throw new UnsupportedOperationException("Table for nmatch " + matchType + " not yet implemented.");
        }
        return table;
    }

    /**
     * Called by update before writing: for temp entries and metadata addressed by alias it adds
     * resource_id built from the last two segments, e.g.
     * '.../<user>/resource/meta/resourceAlias/abc' gives 'resourceAlias/abc'. Other codes leave
     * the values untouched, and the caller's ContentValues object is changed in place.
     */
    private void injectParent(int matchType, Uri uri, ContentValues values) {
        switch (matchType) {
            case MATCH_RESOURCE_TEMP_BY_URI:
            case MATCH_META_BY_ALIAS_URI: {
                // only inject if not provided
                if (values.containsKey("resource_id")) {
                    Log.w(LOGTAG, "can't inject parent uri into values: value already provided");
                } else {
                    // avoid mulutiple calculations
                    List<String> segments = uri.getPathSegments();
                    String key = segments.get(segments.size() - 2) + "/" +
                            uri.getLastPathSegment();

                    // stored unencoded, like the provider-internal representation of the uri
                    values.put("resource_id", key);
                }
                break;
            }
        }
    }

    /**
     * Creates a query-builder that queries a base-query, that has reasonable resultset in relation
     * to a resource_info and a resource_container, meta and shares.
     *
     * @param parentResourceUri the resourceURI that needs to be a parent in the resource_container, may be null
     * @return the query Builder that will have all tables joined and the where clause set to
     *         parent of parentResourceUri
     */
    public static SQLiteQueryBuilder buildBaseQueryWithChildren(String parentResourceUri) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        StringBuilder tb = new StringBuilder();
        tb.append("resource_info")
                .append(" LEFT JOIN ")
                .append("resource_container")
                .append(" ON ")
                .append("resource_info.resourceURI")
                .append(" = ")
                .append("resource_container.child_id")
                .append(" LEFT JOIN ")
                .append("resource_meta")
                .append(" ON ")
                .append("resource_info.resourceURI")
                .append(" = ")
                .append("resource_meta.resource_id")
                .append(" LEFT JOIN ")
                .append("shares")
                .append(" ON ")
                .append("resource_info.resourceURI")
                .append(" = ")
                .append("shares.sharedResourceURI");

        String tables = tb.toString();

        // The parent is inlined as an escaped SQL literal, with inner quotes doubled and the whole
        // wrapped in single quotes, because appendWhere takes no arguments; 'resource/abc' becomes
        // resource_container.parent_id = 'resource/abc'. Null or empty means no where clause, so
        // every resource is returned.
        if (!TextUtils.isEmpty(parentResourceUri)) {
            String escapedParent = DatabaseUtils.sqlEscapeString(parentResourceUri);

            qb.setTables(tables);

            // we need the join-table prefix, as parent_id alone would be ambiguous
            qb.appendWhere("resource_container.parent_id"
                    + " = " + escapedParent);
        } else {
            qb.setTables(tables);
        }


        return qb;
    }

    /**
     * Applies a list of operations within one database transaction of the user of the operations.
     * Errors while applying are logged and an empty result array is returned.
     * A purge requested during the batch is performed afterwards.
     *
     * @param operations operations that will be applied; all need to belong to the same user.
     * @return the results of {@link android.content.ContentProvider#applyBatch(java.util.ArrayList)}, or an empty
     *         array
     * @throws android.content.OperationApplicationException
     *          if the operations belong to different users or no user could be determined.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation>
            operations) throws OperationApplicationException {
        // Stays empty when the batch is skipped or fails; a failed batch returns this empty array
        // instead of throwing.
        ContentProviderResult[] mResult = new ContentProviderResult[0];

        // All operations must name the same user, because one transaction spans only one user's
        // database; UserId values are compared with equals.
        if (operations != null && operations.size() != 0) {
            UserId internalUserId = null;
            for (ContentProviderOperation op : operations) {
                if (internalUserId == null) {
                    internalUserId = getUsernameFromUri(op.getUri());
                } else {
                    // check rest of the operations for having all the same internal uesrId
                    UserId sameUserIdInOtherOp = getUsernameFromUri(op.getUri());
                    if (!(internalUserId.equals(sameUserIdInOtherOp))) {
                        throw new OperationApplicationException("Found an inconsitent uri/username within batch: " +
                                internalUserId +
                                " expected: " + sameUserIdInOtherOp);
                    }
                }
            }

            // we have to set a username as "batch-key"
            if ((internalUserId == null) || (internalUserId.getValue() == null)) {
                throw new OperationApplicationException("Could not determineInternal userId. first uri is " + operations
                        .get(0).getUri());
            }
            // Set before the operations run so that insert picks CONFLICT_ROLLBACK and
            // requestPurge only sets a flag; both read this field.
            mInBatchMode = true;

            RestFSDatabaseHelper dbHelper = getDbHelper(internalUserId);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // super.applyBatch calls this provider's insert, update and delete for each operation
            // on this thread. Java monitors are reentrant, so those synchronized calls do not
            // block on the lock this method holds, while writes from other threads wait until the
            // batch is done.
            db.beginTransaction();
            try {
                mResult = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } catch (Exception exception) {
                Log.e(LOGTAG, "Error executing batch", exception);
            } finally {
                db.endTransaction();
            }

            // in any case if we leave the batch we set this off
            mInBatchMode = false;

            // The deferred purge runs after the transaction has ended, also when it was rolled
            // back; all operations share one user, so the first operation's user is used.
            if (mRequirePurge && !operations.isEmpty()) {
                performPurge(getUsernameFromUri(operations.get(0).getUri()));
            }
        } else {
            Log.w(LOGTAG, "oparations are null or zero. Will do nothing and return ampty result array");
        }

        return mResult;
    }

    private void print(String message) {
    }

    /**
     * Synchronized with the writes; inside a batch it only sets the flag, so performPurge runs
     * once after applyBatch instead of once per operation.
     */
    public synchronized void requestPurge(UserId internalUserId) {
        if (mInBatchMode) {
            mRequirePurge = true;
        } else {
            performPurge(internalUserId);
        }
    }

    /**
     * Runs in three steps: database cleanup through purgeStaleChildren, collection of the file
     * keys on disk and of the resourceURI values of FILE rows, then deletion of files whose key
     * has no row. Returns the count of deleted files, which the callers in this class ignore.
     */
    private int performPurge(UserId internalUserId) {
        long start = System.currentTimeMillis();
        RestFSDatabaseHelper dbHelper = getDbHelper(internalUserId);
        dbHelper.purgeStaleChildren(dbHelper.getWritableDatabase());

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // keys of the files in the permanent storage: <parent folder name>/<base name>
        Set<String> inProviderFiles = new HashSet<String>();
        // Keys have the form '<directory name>/<base name>': the file name without its extension,
        // prefixed with the name of the directory holding it. E.g. a file 'abc.pdf' in a directory
        // named 'store' gives 'store/abc', which must equal a resourceURI for the file to be kept.
        File permanentDirectory = FileUtils.getResourcePermanentDirectory(getContext(), internalUserId);

        if (permanentDirectory != null && permanentDirectory.isDirectory()) {
            File[] permanentStorageFolder = permanentDirectory.listFiles();
            for (File fileFound : permanentStorageFolder) {
                StringBuilder resourceKey = new StringBuilder(FilenameUtils.getBaseName(fileFound.toString()));
                resourceKey.insert(0, "/").insert(0, fileFound.getParentFile().getName());
                inProviderFiles.add(resourceKey.toString());
            }
        }

        // uris of all files known to the database
        Set<String> inStorage = new HashSet<String>();
        // Only rows of type FILE count, so a row of any other type never keeps a file from
        // deletion.
        Cursor cursor = db.query("resource_info",
                null,
                "resourceType = ?",
                new String[]{ResourceType.FILE.getValue()},
                null,
                null,
                null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    inStorage.add(cursor.getString(cursor.getColumnIndex("resourceURI")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Set difference of file keys on disk minus resourceURI values in the database, e.g.
        // {'store/a', 'store/b'} minus {'store/a'} leaves {'store/b'}.
        Set<String> filesToDelete = new HashSet<String>();
        filesToDelete.addAll(inProviderFiles);
        filesToDelete.removeAll(inStorage);

        File uploadCacheDir = FileUtils.getUploadResourceCacheDirectory(getContext(), internalUserId);
        int cleanedFiles = 0;
        if (permanentDirectory != null && permanentDirectory.isDirectory()) {
            File[] permanentStorageFolder = permanentDirectory.listFiles();
            for (File fileFound : permanentStorageFolder) {
                try {
                    // The directory is listed again and each key rebuilt the same way as above,
                    // because the set holds keys rather than files.
                    StringBuilder resourceKey = new StringBuilder(FilenameUtils.getBaseName(fileFound.toString()));
                    resourceKey.insert(0, "/").insert(0, fileFound.getParentFile().getName());

                    // files still waiting for upload are kept
                    if (filesToDelete.contains(resourceKey.toString())
                            && !org.apache.commons.io.FileUtils.directoryContains(uploadCacheDir, fileFound)) {
                        // Reached only for keys without a row whose file the upload cache
                        // directory does not contain; a delete that returns false is not counted.
                        if (fileFound.exists()) {
                            if (fileFound.delete()) {
                                cleanedFiles++;
                            }
                        }
                    }
                } catch (IOException e) {
                    // An I/O error while checking the upload cache skips only that file, which is
                    // kept, and the loop continues.
                    Log.e(LOGTAG, "Error checking weather file is in directory");
                }
            }
        }

        if (cleanedFiles == 0) {
            Log.d(LOGTAG, "No File-Zombies found");
        } else {
            Log.d(LOGTAG, "Purged " + cleanedFiles);
        }
        // Cleared here, so a direct purge also clears any flag set during a batch.
        mRequirePurge = false;
        return cleanedFiles;
    }

    /**
     * @param uri the uri that defines the needed account
     * @return the internal user id taken from the uri
     */
    private UserId getUsernameFromUri(Uri uri) {
        // A new UserId is built from the uri on every call; nothing is cached per provider.
        UserId accountForDb = new UserId(uri);
        return accountForDb;
    }

}
