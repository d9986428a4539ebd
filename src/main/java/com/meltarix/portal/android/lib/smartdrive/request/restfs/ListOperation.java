/*
 * Lists one resource and mirrors the answer into the local content provider. parseResponse keeps
 * the returned meta ETag in resultMetaEtag, and syncLocalDB then uses that value. syncLocalDB
 * builds one batch of wrapped provider operations, runs it through execute, and afterwards updates
 * synced status per container. For files whose stored meta ETag no longer matches the listing, it
 * drops the local offline copy. The meta ETag is also written to and read from the Parcel, so it
 * survives being passed between components.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseInfo;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.EmptyBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.utils.ContainerHelper;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;
import com.meltarix.portal.android.lib.smartdrive.utils.ResourceHelper;
import com.meltarix.portal.android.lib.util.LoadSaveManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;

public class ListOperation extends AbstractResourceOperation<ResponseInfo> {
    public static final Parcelable.Creator<ListOperation> CREATOR = new Parcelable.Creator<ListOperation>() {
        @Override
        public ListOperation createFromParcel(Parcel in) {
            return new ListOperation(in);
        }

        @Override
        public ListOperation[] newArray(int size) {
            return new ListOperation[size];
        }
    };
    /**
     * The path is only the __RESID__ token with no suffix, so the GET targets the resource itself
     * rather than a sub-path such as the children/move path used for moves.
     */
    public static final String PATH = "__RESID__";

    public static final String TAG_PERFORMANCE = "PERFORMANCE";
    /**
     * Set only by parseResponse, and it stays null when the response or its info part is null. It
     * is reused by syncLocalDB, rollbackSync and the parcel methods.
     */
    private String resultMetaEtag;

    /**
     * Each flag adds one option, so passing false for all three sends a plain GET with no options
     * and a null eTag.
     */
    public ListOperation(String resId, boolean queryMax, boolean requestThumbnails, boolean requestDownloadLinks, UserId internalUserId) {
        super(PATH, Method.GET, null, internalUserId);
        resourceId = resId;
        if (queryMax) {
            addOption(OPTION.QUERY_MAX);
        }

        if (requestDownloadLinks) {
            addOption(OPTION.ENABLE_DOWNLOAD_URI);
        }

        if (requestThumbnails) {
            addOption(OPTION.ENABLE_THUMBNAIL);
        }
    }

    /**
     * Same as the flag constructor with all three flags true and a null eTag.
     */
    public ListOperation(String resId, UserId internalUserId) {
        super(PATH, Method.GET, null, internalUserId);
        resourceId = resId;
        addOption(OPTION.ENABLE_DOWNLOAD_URI);
        addOption(OPTION.ENABLE_THUMBNAIL);
        addOption(OPTION.QUERY_MAX);
    }

    public ListOperation(String resId, String eTag, UserId internalUserId) {
        // Unlike the other constructors, this one forwards eTag to the base class together with
        // all three options.
        super(PATH, Method.GET, eTag, internalUserId);
        resourceId = resId;
        addOption(OPTION.QUERY_MAX);
        addOption(OPTION.ENABLE_DOWNLOAD_URI);
        addOption(OPTION.ENABLE_THUMBNAIL);
    }

    public ListOperation(Parcel in) {
        super(in);
    }

    @Override
    public void convertURLsToInternalKeys(ResponseInfo responseWithRelativePaths) {
        // Recurses depth first, rewriting resourceKey on every node of the tree in place. A null
        // node is skipped, but a non-null node is expected to have a non-null info.
        if (responseWithRelativePaths != null) {
            responseWithRelativePaths.info.resourceKey = convertToResourceId(responseWithRelativePaths.info.resourceKey);
            if (responseWithRelativePaths.hasChildren()) {
                for (ResponseInfo child : responseWithRelativePaths.info.children) {
                    convertURLsToInternalKeys(child);
                }
            }
        }
    }

    @Override
    public EmptyBodyBuilder builder() {
        return new EmptyBodyBuilder();
    }

    @Override
    protected void readBuilder(Parcel in) {
        // empty, this requests have no builder
    }

    @Override
    protected void writeBuilder(Parcel out) {
        // empty, this requests have no builder
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
        // empty, nothing to do
    }

    @Override
    protected ResponseInfo parseResponse(HttpResponse response) throws IOException {
        // The base class does the actual parsing; this override only captures info.metaETag so the
        // later sync steps can read it through getMetaEtag.
        ResponseInfo info = super.parseResponse(response);
        if (info != null && info.info != null) {
            resultMetaEtag = info.info.metaETag;
        }
        return info;
    }

    @Override
    public void syncLocalDB(Context context, ResponseInfo responseInfo) throws LocalDataSyncFailedException {
        System.currentTimeMillis();
        List<ContentProviderOperationWrapper> syncOps = new LinkedList<>();

        // When the listed resource is the root, the ETag captured by parseResponse is also stored
        // as the root ETag.
        if (ContainerHelper.isRoot(resourceId) && responseInfo.info != null) {
            // We always get the /0/ resource, so why not set its meta etag here
            LoadSaveManager.storeRootResourceETag(context, getMetaEtag());
        }

        // This must run before the child operations are built, so mount entries under the root are
        // never inserted or updated as its children.
        removeMountResourcesFromRoot(responseInfo);

        // update resource info of requested resource
        syncOps.addAll(syncResourceInfo(responseInfo, true));
        syncOps.addAll(syncMeta(responseInfo));

        // update the resource in the DB with the new metaETag
        String eTag = getMetaEtag();
        // This uses the meta ETag from the parsed response, not the eTag given to the constructor.
        syncOps.addAll(syncETag(resourceId, eTag));

        // The order is: delete stale children, insert new ones, then update their meta. All of
        // these join the same list as the resource updates and run in the single execute call
        // below.
        if (expectingChildNodes()) {
            syncOps.addAll(syncDeleteOldChildren(responseInfo));
            syncOps.addAll(syncInsertNewChildren(responseInfo));
            syncOps.addAll(syncUpdateChildrenMeta(responseInfo));
        }

        System.currentTimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        execute(contentResolver, syncOps);

        System.currentTimeMillis();
        if (expectingChildNodes()) {
            // This runs after the batch is applied, so the synced-status update sees the rows the
            // batch just wrote. The same ordering holds for the per-child loop.
            ResourceHelper.updateSyncedStatusByEtag(contentResolver, getResourceKey(), eTag, internalUserId);

            if (responseInfo.hasChildren()) {
                for (ResponseInfo child : responseInfo.info.children) {
                    // Child containers get their synced status set from their own meta ETag. Files
                    // instead go through the offline-copy check.
                    if (child.info.isContainer()) {
                        ResourceHelper.updateSyncedStatusByEtag(contentResolver, child.info.resourceKey, child.info.metaETag, internalUserId);
                    } else {
                        removeLocallyStoredFileIfOutOfSync(context, contentResolver, child);
                    }
                }
            }
        }
    }

    public String getMetaEtag() {
        return resultMetaEtag;
    }

    /**
     * Reads the child's row from the database. When synced_etag is set and the stored metaETag
     * differs from the ETag in this listing, the synced ETag is cleared and the offline file is
     * deleted. If synced_etag is null, the file is left alone. The cursor is closed in finally
     * even if a step throws.
     */
    private void removeLocallyStoredFileIfOutOfSync(Context context, ContentResolver contentResolver, ResponseInfo child) {
        Cursor childCursor = ResourceHelper.queryResource(contentResolver, child.info.resourceKey, internalUserId);

        try {
            if (childCursor.moveToFirst()) {
                String existingMetaEtag = childCursor.getString(childCursor.getColumnIndex("synced_etag"));
                String newMetaEtg = childCursor.getString(childCursor.getColumnIndex("metaETag"));

                if (existingMetaEtag != null && newMetaEtg != null && !newMetaEtg.equals(child.info.metaETag)) {
                    // set resource synced etag to null so we know we have to sync it again later
                    ResourceHelper.markResourceSyncedInDB(contentResolver, child.info.resourceKey, null, internalUserId);

                    File offlineFile = FileUtils.getOfflineFile(context, internalUserId, childCursor, false);
                    if (offlineFile != null) {
                        offlineFile.delete();
                    }
                }
            } else {
                Log.e(LOGTAG, "Could not get cursor for resourceKey: " + child.info.resourceKey);
            }
        } finally {
            childCursor.close();
        }
    }

    private void removeMountResourcesFromRoot(ResponseInfo responseInfo) {
        // Only a root listing is filtered. Iterator.remove lets mount children be dropped while
        // walking the list.
        if (expectingChildNodes() && ContainerHelper.isRoot(responseInfo.info.resourceKey)) {
            Iterator<ResponseInfo> iterator = responseInfo.info.children.iterator();

            while (iterator.hasNext()) {
                if (ContainerHelper.isMount(iterator.next().info.resourceKey)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void rollbackSync(Context context) {
        // Uses the captured meta ETag, which is null if parseResponse never set it.
        if (expectingChildNodes()) {
            ResourceHelper.updateSyncedStatusByContents(context.getContentResolver(), getResourceKey(),
                    getMetaEtag(), internalUserId);
        }
    }

    @Override
    protected void onCleanUp(Context context) {
        // Empty, no detail here to actualize the DB or something else
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Whether or not the operation should sync children. This is true for directory listings. However there are cases
     * where we do not want to sync children.
     *
     * @return boolean flag
     */
    protected boolean expectingChildNodes() {
        // An override that returns false skips mount filtering, child deletes/inserts/meta
        // updates, synced-status updates and rollbackSync's update.
        return true;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the base state, and readFromParcel reads it back at the same point, so the
        // two orders must stay matched.
        out.writeString(resultMetaEtag);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        resultMetaEtag = in.readString();
    }
}
