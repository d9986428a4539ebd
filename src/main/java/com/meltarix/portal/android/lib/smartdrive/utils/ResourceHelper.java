package com.meltarix.portal.android.lib.smartdrive.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceType;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * Static helpers that read and update resource rows through a ContentResolver. Every query is
 * scoped to the database of one internal user id.
 */
public class ResourceHelper {

    public static final String TAG = "ResourceHelper";

    /**
     * max number of keys per query in a where clause
     */
    public static final int SQL_PARAM_LIMIT = 950;

    private ResourceHelper() {
    }

    /**
     * get recursive all children for given resources
     *
     * @param resolver        the content resolver
     * @param resKeys         resource keys are the parent resources for the recursive children query
     * @param onlyAddFiles    flag to only add file resources
     * @param internalUserId the user id that identifies the internal db
     * @return set of resource keys
     */
    public static Set<String> gatherResourcesRecursive(@NonNull ContentResolver resolver, @NonNull Set<String> resKeys,
        boolean onlyAddFiles, @NonNull final UserId internalUserId) {
        // Each queried row becomes its own key plus the keys of its descendants. The set merges
        // keys reached twice, and its iteration order follows no tree order.
        final Set<String> result = new HashSet<>();
        // The callback always returns true, so every row of every chunk is expanded. Unknown keys
        // produce no row and add nothing, and an empty input gives an empty set.
        queryResourcesSafe(resolver, resKeys, internalUserId, new CursorCallback() {

            @Override
            public boolean onNext(Cursor cursor) {
                result.addAll(createResourceKeysFromCursor(resolver, cursor, onlyAddFiles, internalUserId));
                return true;
            }
        });

        return result;
    }

    /**
     * checks if the etag is equal to the last synced one
     *
     * @param contentResolver the content resolver
     * @param resKey          the resource key
     * @param newMetaETag     the new etag
     * @param internalUserId the user id that identifies the internal db
     * @return true if the etag equals the synced etag, false otherwise
     */
    private static boolean isContainerNotChanged(@NonNull final ContentResolver contentResolver,
        @NonNull final String resKey, final String newMetaETag, @NonNull final UserId internalUserId) {
        boolean result = false;

        // Only the first row is read. A missing row, a null synced_etag or a null newMetaETag all
        // give false.
        Cursor cursor = ResourceHelper.queryResource(contentResolver, resKey, internalUserId);
        try {
            if (cursor.moveToFirst()) {
                String syncedEtag = cursor.getString(cursor.getColumnIndex("synced_etag"));

                // current and synced etag are in sync
                if (syncedEtag != null && syncedEtag.equals(newMetaETag)) {
                    result = true;
                }
            } else {
                Log.w(TAG, "Trying to get info about folder that is not in db. This may never happen");
            }
        } finally {
            Io.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Recursively checks all resources below the given resource, if all resources are synced
     *
     * @param resKey          the resource key that should be checked if as well as its children
     * @param resolver        the {@link ContentResolver}
     * @param internalUserId the user id that identifies the internal db
     * @return true if all resources are synced, false otherwise
     */
    public static boolean isContainerResourceSynced(@NonNull ContentResolver resolver,
        @NonNull String resKey, @NonNull final UserId internalUserId) {
        // The given key is the only seed. With onlyAddFiles set, only files are checked, so the
        // ETags of containers never affect the result.
        List<String> param = new LinkedList<>();
        param.add(resKey);

        // AtomicBoolean only serves as a mutable holder that the anonymous callback can write. A
        // container with no files below it stays true.
        final AtomicBoolean result = new AtomicBoolean(true);

        gatherResourcesRecursiveAsCursorAndProcess(resolver, param, true, internalUserId, new CursorCallback() {
            @Override
            public boolean onNext(Cursor cursor) {
                boolean sync = isSyncedETagValid(cursor);
                if (!sync) {
                    result.set(false);
                }
                // Returning false stops reading the current chunk only. Later chunks are still
                // queried, but the result can no longer turn back to true.
                return sync;
            }
        });

        return result.get();
    }

    /**
     * Cheks the synchronization state of a cursor that corresponds to one resource
     *
     * @param cursor the cursor that must corresponds to a resource
     * @return true if the resource is synced
     */
    public static boolean isSyncedETagValid(@NonNull Cursor cursor) {
        // Files compare contentETag with synced_etag, and every other type compares metaETag. A
        // null or empty value on either side counts as unsynced, so a resource that was never
        // marked reads as unsynced.
        boolean result;

        String eTag = getETagForSyncComparison(cursor);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        if (TextUtils.isEmpty(eTag)) {
            Log.w(TAG, "unsynced " + name + " eTag is null");
            result = false;
        } else {
            String syncedETag = cursor.getString(cursor.getColumnIndex("synced_etag"));
            if (TextUtils.isEmpty(syncedETag)) {
                Log.w(TAG, "unsynced " + name + " syncedETag is null");
                result = false;
            } else {
                result = eTag.equals(syncedETag);
                if (!result) {
                    Log.w(TAG, "unsynced " + name + " " + eTag + " != " + syncedETag);
                }
            }
        }
        return result;
    }

    /**
     * Returns a cursor that is processed by the caller
     *
     * @param resolver        the content resolver
     * @param resKeys         resource keys are the parent resources for the recursive children query
     * @param onlyAddFiles    flag to only files
     * @param internalUserId the user id that identifies the internal db
     * @param callback        processes the entries in the cursor
     */
    public static void gatherResourcesRecursiveAsCursorAndProcess(@NonNull ContentResolver resolver,
        @NonNull List<String> resKeys, boolean onlyAddFiles, UserId internalUserId, CursorCallback callback) {
        // Duplicates are dropped before gathering. The work takes two passes: the first expands
        // the tree into keys, and the second queries those keys again in chunks so the callback
        // sees full rows. Rows arrive in chunk order, not tree order.
        Set<String> keySet = new HashSet<>();
        keySet.addAll(resKeys);

        Set<String> keys = gatherResourcesRecursive(resolver, keySet, onlyAddFiles, internalUserId);

        queryResourcesSafe(resolver, keys, internalUserId, callback);
    }

    /**
     * Unlike the IN-list queries, the key here is a bound argument on the base resource URI.
     */
    public static Cursor queryResourceInfo(@NonNull ContentResolver resolver,
        @NonNull String resKey, @NonNull UserId internalUserId) {
        return resolver
            .query(Contract.getBaseResourceUri(internalUserId), null,
                "resourceURI = ?", new String[]{resKey},
                null);
    }

    /**
     * Unknown types fall to the default branch and compare metaETag, like containers.
     */
    static String getETagForSyncComparison(Cursor cursor) {
        ResourceType type = ResourceType.fromCursor(cursor);

        String eTag;
        switch (type) {
            case FILE:
                eTag = cursor.getString(cursor.getColumnIndex("contentETag"));
                break;
            case CONTAINER:
            case ALIASCONTAINER:
            default:
                eTag = cursor.getString(cursor.getColumnIndex("metaETag"));
                break;
        }
        return eTag;
    }

    /**
     * Create a list of resource keys as {@link String} objects from a given cursor.
     */
    protected static List<String> createResourceKeysFromCursor(ContentResolver resolver, Cursor cursor,
        boolean onlyAddFiles, @NonNull UserId internalUserId) {
        // Find the resource ID (key) for the current resource that the cursor is pointing to and
        // add it to the result list.
        // For containers (normal or alias) the child elements are queried and processed recursively.
        LinkedList<String> result = new LinkedList<>();

        String key = cursor.getString(cursor.getColumnIndex("resourceURI"));
        // This check runs before the type check, so the children of a temp container are never
        // visited.
        if (isTempResource(key)) {
            // ... we ignore temporal files.
            return result;
        }

        ResourceType type = ResourceType.fromCursor(cursor);
        switch (type) {
            case ALIASCONTAINER:
            case CONTAINER: {

                Cursor subQuery = null;
                // Our current resource is a container; let's query its children and recursively call
                // this method on children too.
                try {
                    // Each container costs one query, and the recursion depth equals the folder
                    // depth.
                    subQuery = queryContainerResources(resolver, key, internalUserId);

                    if (subQuery.moveToFirst()) {
                        do {
                            List<String> keyFromCursor = createResourceKeysFromCursor(resolver, subQuery,
                                onlyAddFiles, internalUserId);

                            // add key from subquery
                            result.addAll(keyFromCursor);
                        } while (subQuery.moveToNext());
                    }

                    // Notice that we add the container ID to the result list only _after_ having
                    // recursively processed its children.
                    if (!onlyAddFiles) {
                        result.add(key);
                    }
                } finally {
                    Io.closeQuietly(subQuery);
                }
                break;
            }
            case FILE:
                result.add(key);
                break;
            // Types other than containers and files add no key.
            default:
                break;
        }

        return result;
    }

    /**
     * Temporal resources are marked by the "resourceTemp" key prefix.
     */
    public static boolean isTempResource(String key) {
        // A null key is not temporary. Keys built by getTempResourceId always match.
        return (key != null && key.startsWith("resourceTemp"));
    }

    /**
     * Query the database for the resource with the given key.
     */
    public static Cursor queryResource(ContentResolver resolver, String resKey, UserId internalUserId) {
        List<String> list = new ArrayList<>(1);
        list.add(resKey);

        return queryResources(resolver, list, internalUserId);
    }

    private static Cursor queryResources(ContentResolver resolver, Collection<String> resKeys,
        UserId internalUserId) {
        // Keys are escaped with sqlEscapeString and written into the selection instead of being
        // bound. Each key is followed by a comma.
        StringBuilder resListBuilder = new StringBuilder();
        for (String resKey : resKeys) {
            resListBuilder.append(DatabaseUtils.sqlEscapeString(resKey));
            resListBuilder.append(",");
        }

        // With no keys, a single space takes the place of the trailing comma, so the cut below
        // gives "()".
        if (resListBuilder.length() == 0) {
            resListBuilder.append(" ");
        }

        // This drops the last character, which is the trailing comma or the space. Example: keys a
        // and b give "'a','b'," and so "('a','b')".
        String resList = "(" + resListBuilder.substring(0, resListBuilder.length() - 1) + ")";

        return resolver
            .query(Contract.getURI(internalUserId)
                    .buildUpon()
                    .appendEncodedPath("container")
                    .appendEncodedPath("resource")
                    .appendEncodedPath("ALL")
                    .build(),
                null,
                "resource_info.resourceURI IN " + resList,
                null,
                null);
    }

    /**
     * Runs queryResources on chunks of at most SQL_PARAM_LIMIT keys and hands each row to
     * callback. Example: 2000 keys give chunks of 950, 950 and 100, so three queries. A false from
     * callback ends only the current chunk.
     */
    public static void queryResourcesSafe(@NonNull ContentResolver resolver,
        @NonNull Collection<String> resKeys, @NonNull UserId internalUserId,
        @NonNull CursorCallback callback) {
        // The keys are copied because the chunk loop shrinks the list. The caller's collection
        // stays untouched.
        ArrayList<String> keys = new ArrayList<>(resKeys);

        while (keys.size() > 0) {
            List<String> sublist = keys.subList(0, Math.min(SQL_PARAM_LIMIT, keys.size()));

            Cursor resourceCursor = queryResources(resolver, sublist, internalUserId);

            try {
                if (resourceCursor.moveToFirst()) {
                    do {
                        boolean doContinue = callback.onNext(resourceCursor);
                        if (!doContinue) {
                            break;
                        }
                    } while (resourceCursor.moveToNext());
                }
            } finally {
                // The cursor is closed even when callback throws.
                Io.closeQuietly(resourceCursor);
            }

            // sublist is a view, so clearing it removes the processed keys from keys, and that is
            // what ends the loop. Without the clear, the first chunk would repeat forever.
            sublist.clear();
        }
    }

    /**
     * Builds the same escaped inline list as queryResources but does not split it into chunks, so
     * all keys go into one statement. An empty set gives "NOT IN ()".
     */
    public static Cursor queryResourcesNotInSet(ContentResolver resolver, Set<String> resKeys,
        UserId internalUserId) {
        StringBuilder resListBuilder = new StringBuilder();
        for (String resKey : resKeys) {
            resListBuilder.append(DatabaseUtils.sqlEscapeString(resKey));
            resListBuilder.append(",");
        }

        if (resListBuilder.length() == 0) {
            resListBuilder.append(" ");
        }

        String resList = "(" + resListBuilder.substring(0, resListBuilder.length() - 1) + ")";

        return resolver
            .query(Contract.getURI(internalUserId)
                    .buildUpon()
                    .appendEncodedPath("container")
                    .appendEncodedPath("resource")
                    .appendEncodedPath("ALL")
                    .build(),
                null,
                "resourceURI NOT IN " + resList,
                null,
                null);
    }

    /**
     * Query the DB for all resources that are children of given parent resource.
     */
    private static Cursor queryContainerResources(final ContentResolver resolver, final String parentKey,
        UserId internalUserId) {
        // parentKey is appended as an already encoded path segment, so it must be URI-safe as
        // given.
        return resolver.query(Contract.getURI(internalUserId).buildUpon()
            .appendEncodedPath("container").appendEncodedPath(parentKey).build(), null, null, null, null);
    }

    /**
     * Query the DB for the children of given container resource that have a thumbnail URI.
     */
    public static Cursor queryContainerResourcesWithMetadata(final ContentResolver resolver,
        final String containerResKey, final String sortOrder, @NonNull UserId internalUserId) {
        Uri uri = Contract.getURI(internalUserId).buildUpon().appendEncodedPath("container")
            .appendEncodedPath(containerResKey).build();
        // Only children with a thumbnail URI are returned. sortOrder is passed through unchanged.
        return resolver.query(uri, null, "thumbnailURI IS NOT NULL ", null,
            sortOrder);
    }

    /**
     * Perform a targeted update of the resource specified by the given ID.
     */
    static int updateResource(ContentResolver resolver, String resKey, ContentValues values,
        @NonNull UserId internalUserId) {
        // resKey is appended as an already encoded path segment.
        return resolver.update(Contract.getURI(internalUserId).buildUpon()
            .appendEncodedPath("resource").appendEncodedPath(resKey).build(), values, null, null);
    }

    /**
     * Marks a resource in the local storage as already synchronized, so that it will be ignored in further
     * synchronizations (except the resource gets updated somehow).
     *
     * @param resolver a {@link ContentResolver}
     * @param cursor   a {@link Cursor} that has already been moved (using any movement method) to the resource
     *                 that needs to be updated.
     * @param eTag     the updated server ETag
     */
    public static void markResourceSyncedInDB(ContentResolver resolver, Cursor cursor, String eTag,
        @NonNull UserId internalUserId, String parentResourceKey) {
        // The cursor must already sit on a row that has a resourceURI column.
        String resKey = cursor.getString(cursor.getColumnIndex("resourceURI"));
        markResourceSyncedInDB(resolver, resKey, eTag, internalUserId, parentResourceKey);
    }

    /**
     * Mark a resource that is newly downloaded as synced, and notifies the resolver on the given uri.
     *
     * @param resolver a {@link ContentResolver}
     * @param resKey   the key that identifies the resource
     * @param eTag     the eTag of the resource
     * @param notifyUri the uri to notify
     */
    public static void markDownloadedResourceSyncedInDB(ContentResolver resolver, String resKey, String eTag,
        @NonNull UserId internalUserId, @Nullable Uri notifyUri) {
        // Listeners are notified only after the row is updated. No bubbling to the parent happens
        // here.
        markResourceSyncedInDB(resolver, resKey, eTag, internalUserId);
        if (notifyUri != null) {
            resolver.notifyChange(notifyUri, null);
        }
    }

    /**
     * Marks a resource as synced without bubbling up the synced status.
     *
     * @param resolver a {@link ContentResolver}
     * @param resKey   the key that identifies the resource
     * @param eTag     the eTag of the resource
     */
    public static void markResourceSyncedInDB(ContentResolver resolver, String resKey, String eTag,
        @NonNull UserId internalUserId) {
        // A null parent key skips bubbleUpSync.
        markResourceSyncedInDB(resolver, resKey, eTag, internalUserId, null);
    }

    public static void markResourceSyncedInDB(ContentResolver resolver, String resKey, String eTag,
        @NonNull UserId internalUserId, String parentResourceKey) {
        Uri containerUri = Contract.getBaseResourceUri(internalUserId).buildUpon().appendEncodedPath(resKey).build();
        ContentValues updateETagValues = new ContentValues();
        updateETagValues.put("synced_etag", eTag);

        // A null eTag clears synced_etag and also sets keep_offline to 0, so marking with null is
        // how a resource gets unmarked. Any non-null eTag sets keep_offline to 1.
        int keepOffline = eTag != null ? 1 : 0;
        updateETagValues.put("keep_offline", keepOffline);
        resolver.update(containerUri, updateETagValues, null, null);
        // Bubbling runs after the update, so the check on the parent already sees the new
        // synced_etag of this resource.
        if (parentResourceKey != null) {
            bubbleUpSync(resolver, parentResourceKey, internalUserId);
        }
    }

    public static String getTempResourceId(File temporalPath) {
        // The id always starts with "resourceTemp", so isTempResource matches it. Example: a File
        // whose hashCode is -42 gives "resourceTemp/temp_-42". Files with equal hashCode get the
        // same id.
        return "resourceTemp" + "/" + "temp" + "_" + temporalPath
            .hashCode();
    }

    /**
     * get all conflicted items under the given parent by their display name (e.g. _display_name)
     */
    public static Map<Uri, String> getConflictedItems(ContentResolver cr, String parentKey, List<Uri> uris,
        @NonNull UserId internalUserId) {
        // Uris without a display name are skipped. Two uris whose names differ only in case share
        // one key, and the later uri wins.
        Map<String, Uri> nameToUri = new HashMap<>();
        for (Uri u : uris) {
            String name = getDisplayNameByUri(cr, u);
            if (name != null) {
                if (nameToUri.put(normalizeFileName(name), u) != null) {
                    Log.e(TAG, "Files under same parent has the same name. This may never happen");
                }
            }
        }
        // Matching relies on the database's name_normalized value being equal to normalizeFileName
        // of the display name.
        Map<String, String> nameToResourceKey = getConflictedItems(cr, parentKey, nameToUri.keySet(),
            internalUserId);
        Map<Uri, String> uriToResourceKey = new HashMap<>();
        for (String name : nameToResourceKey.keySet()) {
            // Only names found under parentKey reach the result, so the map may have fewer entries
            // than uris.
            uriToResourceKey.put(nameToUri.get(name), nameToResourceKey.get(name));
        }

        return uriToResourceKey;

    }

    /**
     * get all conflicted items under the given parent by their normalized names
     */
    public static Map<String, String> getConflictedItems(ContentResolver cr, String parentKey,
        Collection<String> normalizedNames, @NonNull UserId internalUserId) {
        // Names go in chunks of at most SQL_PARAM_LIMIT and are bound as selection arguments. If
        // several rows match one name, the resource key of the last row is kept.
        Cursor cursor = null;
        HashMap<String, String> nameToResourceKey = new HashMap<>();
        ArrayList<String> names = new ArrayList<>(normalizedNames);
        while (names.size() > 0) {
            try {
                List<String> sublist = names.subList(0, Math.min(SQL_PARAM_LIMIT, names.size()));
                // The chunk is copied to an array before the clear, because clearing the view
                // empties it. queryConflictedItems then lowercases that copy in place.
                cursor = queryConflictedItems(cr, parentKey, internalUserId,
                    sublist.toArray(new String[sublist.size()]));
                sublist.clear();
                if (cursor.moveToFirst()) {

                    do {
                        String name = cursor
                            .getString(cursor.getColumnIndex("name_normalized"));
                        String uri = cursor.getString(cursor.getColumnIndex("resourceURI"));
                        nameToResourceKey.put(name, uri);
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed at the end of every chunk and reassigned by the next one.
                Io.closeQuietly(cursor);
            }
        }

        return nameToResourceKey;
    }

    /**
     * normalize filename for case-insensitive compare
     */
    public static String normalizeFileName(String name) {
        // String.toLowerCase() uses the default locale, so results can vary with the device
        // locale. A null name throws.
        return name.toLowerCase();
    }

    private static Cursor queryConflictedItems(ContentResolver cr, String parentKey,
        @NonNull UserId internalUserId, final String... names) {
        // The passed array is normalized in place before it is bound.
        for (int i = 0; i < names.length; ++i) {
            names[i] = normalizeFileName(names[i]);
        }

        return cr.query(Contract.getBaseResourceContainerUri(internalUserId).buildUpon().appendEncodedPath(parentKey)
                .build(), null,
            "name_normalized IN (" + placeholders(names.length) + ")", names,
            null);
    }

    /**
     * Example: count 3 gives "?,?,?", and count 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append("?").append(",");
        }
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * check if file name collide in local Db.
     */
    public static boolean hasNameConflicts(final ContentResolver cr, final String parentRes, final String name,
        @NonNull UserId internalUserId) {
        Cursor cursor = null;
        try {
            cursor = queryConflictedItems(cr, parentRes, internalUserId, name);
            // Any row under parentRes with the same lowercased name counts, whatever its type.
            return cursor.getCount() > 0;
        } finally {
            Io.closeQuietly(cursor);
        }
    }

    /**
     * Returns _display_name from a content uri, or the file name from a file uri
     *
     * @param resolver resolver
     * @param uri      file uri
     * @return _display_name
     */
    public static String getDisplayNameByUri(ContentResolver resolver, Uri uri) {
        // A null scheme, or any scheme other than content and file, gives null. For content uris,
        // a null cursor, a missing _display_name column or no row also give null. File uris give
        // the last path segment.
        String res = null;
        if (uri.getScheme() != null) {
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                Cursor cursor = resolver.query(uri, null, null, null, null);

                try {
                    if (cursor != null && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) > -1) {
                        if (cursor.moveToFirst()) {
                            res = cursor
                                .getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    }
                } finally {
                    Io.closeQuietly(cursor);
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                res = FilenameUtils.getName(uri.getPath());
            }
        }
        return res;
    }

    /**
     * Clean up SYNCED_ETAG and KEEP_OFFLINE fields of all resources.
     *
     * @param contentResolver the content resolver
     * @param internalUserId the user id that identifies the internal db
     */
    public static void cleanUpOfflineMarks(ContentResolver contentResolver, @NonNull UserId internalUserId) {
        ContentValues values = new ContentValues();
        values.put("synced_etag", (String) null);
        values.put("keep_offline", 0);

        // This matches every row where either column is non-null. Because keep_offline is written
        // as 0, those rows still match on later runs.
        String selectionAllRows = "synced_etag" + " NOT NULL OR " + "keep_offline"
            + " NOT NULL";
        contentResolver.update(Contract.getBaseResourceUri(internalUserId), values, selectionAllRows, null);
    }

    /**
     * Checks if items in a folder are synced and updates status individually
     *
     * @param contentResolver the content resolver
     * @param resKey          the resource key
     * @param newMetaETag     the new etag
     * @param internalUserId the user id that identifies the internal db
     * @return the value of the status, true or false
     */
    public static boolean updateSyncedStatusByContents(ContentResolver contentResolver, String resKey,
        String newMetaETag, @NonNull UserId internalUserId) {
        // Synced means every file below resKey matches its synced_etag. If so, newMetaETag is
        // stored; otherwise synced_etag is cleared and keep_offline is set to 0. This never
        // bubbles to the parent.
        return updateSyncedStatus(contentResolver, resKey, newMetaETag, internalUserId,
            isContainerResourceSynced(contentResolver, resKey, internalUserId));
    }

    /**
     * checks the etag of the item for a set offline status
     *
     * @param contentResolver the content resolver
     * @param resKey          the resource key
     * @param newMetaETag     the new etag
     * @param internalUserId the user id that identifies the internal db
     * @return the value of the status, true or false
     */
    public static boolean updateSyncedStatusByEtag(ContentResolver contentResolver, String resKey,
        String newMetaETag, @NonNull UserId internalUserId) {
        // On a match the same ETag is written back; otherwise the marks are cleared.
        return updateSyncedStatus(contentResolver, resKey, newMetaETag, internalUserId,
            isContainerNotChanged(contentResolver, resKey, newMetaETag, internalUserId));
    }

    private static boolean updateSyncedStatus(ContentResolver resolver, String resKey, String eTag,
        @NonNull UserId internalUserId, boolean isSynced) {

        final boolean result;

        if (isSynced) {
            markResourceSyncedInDB(resolver, resKey, eTag, internalUserId);
            result = true;
        } else {
            markResourceSyncedInDB(resolver, resKey, null, internalUserId);
            result = false;
        }

        return result;
    }

    /**
     * Walks upward from parentResKey and recomputes each ancestor from its files. It stops at a
     * missing row, at a null parent_id, or at the first ancestor whose state did not change.
     */
    private static void bubbleUpSync(ContentResolver resolver, String parentResKey,
        @NonNull UserId internalUserId) {
        if (parentResKey != null) {
            Cursor parentCursor = queryResource(resolver, parentResKey, internalUserId);
            try {
                if (parentCursor.moveToFirst()) {
                    // This is read before the update, from metaETag against synced_etag of the
                    // parent, so a change of state can be detected.
                    boolean prevSyncState = isSyncedETagValid(parentCursor);
                    boolean isSynced = updateSyncedStatusByContents(resolver, parentResKey,
                        parentCursor.getString(parentCursor.getColumnIndex("metaETag")),
                        internalUserId);
                    String nextParentResKey = parentCursor
                        .getString(parentCursor.getColumnIndex("parent_id"));
                    // Notifies the container listing that holds the parent, so its synced state is
                    // redrawn.
                    Uri.Builder notifyBuilder = Contract.getBaseResourceContainerUri(internalUserId).buildUpon();
                    if (nextParentResKey != null) {
                        notifyBuilder.appendEncodedPath(nextParentResKey);
                    }
                    resolver.notifyChange(notifyBuilder.build(), null);
                    // The walk continues only when the state of the parent flipped.
                    if (prevSyncState != isSynced && nextParentResKey != null) {
                        bubbleUpSync(resolver, nextParentResKey, internalUserId);
                    }
                }
            } finally {
                Io.closeQuietly(parentCursor);
            }
        }
    }

    /**
     * Checks if the resource with the given uri key is selectable.
     *
     * @param uriKey is the given uri key of the resource.
     * @return TRUE if the resource is selectable otherwise FALSE.
     */
    public static boolean isSelectable(final String uriKey) {
        // Only system folders can be unselectable. A key that passes isSystemFolder but has no
        // matching entry is logged and treated as selectable.
        if (Contract.SystemFolder.isSystemFolder(uriKey)) {
            Contract.SystemFolder sysFolder = null;
            try {
                sysFolder = Contract.SystemFolder.valueOfResourceKey(uriKey);
            } catch (NoSuchElementException ex) {
                Timber.i(ex, "Could not find element");
            }

            if (sysFolder != null) {
                return sysFolder.isSelectableInActionMode();
            }
        }

        return true;
    }

    /**
     * Called with the cursor on the current row. Return false to stop reading the rest of that
     * cursor. Moving the cursor inside the callback changes which rows the loop visits next.
     */
    public interface CursorCallback {

        boolean onNext(Cursor cursor);

    }
}
