/*
 * Removes locally stored copies of resources and their descendants. The constructors store a set
 * of resource keys and an optional parent key, and performLocalOperation passes that set to
 * deleteLocalFilesRecursive. That method expands the set to every descendant key and queries their
 * rows. For each row it deletes the offline, cache and thumbnail files, then marks the row synced
 * in the database. The last row handled gets parentKey as its new parent and every other row gets
 * null. Both fields travel through a Parcel in a fixed order.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.utils.ResourceHelper;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

public class DeleteLocalResourcesOperation extends AbstractLocalOperation {

    /**
     * Factory used by the {@link android.os.Parcel} class to generate instances
     */
    public static final Parcelable.Creator<DeleteLocalResourcesOperation> CREATOR
            = new Parcelable.Creator<DeleteLocalResourcesOperation>() {
        @Override
        public DeleteLocalResourcesOperation createFromParcel(Parcel in) {
            return new DeleteLocalResourcesOperation(in);
        }

        @Override
        public DeleteLocalResourcesOperation[] newArray(int size) {
            return new DeleteLocalResourcesOperation[size];
        }
    };
    /**
     * After unparceling this is a new HashSet built from the parcelled list.
     */
    private Set<String> resKeys;
    /**
     * Null when the two-argument constructor is used, in which case every row is marked with a
     * null parent.
     */
    private String parentKey;

    /**
     * Operation to delete downloaded files and thumbnails from provided resources and their
     * children recursively (infinity depth)
     *
     * @param resourcesToRemoveFromStorage Set of keys for parent node of deleting resources
     * @param parentKey                    Folder node identifying the resource that is being
     *                                     deleted
     */
    public DeleteLocalResourcesOperation(Set<String> resourcesToRemoveFromStorage, String parentKey,
                                         UserId internalUserId) {
        // Lets the other constructor set up the key set, then records parentKey, which
        // deleteLocalFilesRecursive applies only to the last row it handles.
        this(resourcesToRemoveFromStorage, internalUserId);
        this.parentKey = parentKey;
    }

    /**
     * Operation to delete downloaded files and thumbnails from provided resources and their
     * children recursively (infinity depth)
     *
     * @param resourcesToRemoveFromStorage Set of keys for parent node of deleting resources
     */
    public DeleteLocalResourcesOperation(Set<String> resourcesToRemoveFromStorage,
                                         UserId internalUserId) {
        super(internalUserId);
        this.resKeys = resourcesToRemoveFromStorage;
    }

    protected DeleteLocalResourcesOperation(Parcel in) {
        super(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads parentKey and then the key list, the same order writeToParcel writes them; if
        // either side changes order alone, the parcel is misread.
        parentKey = in.readString();

        resKeys = new HashSet<>();
        resKeys.addAll(in.createStringArrayList());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(parentKey);
        // A Parcel writes lists rather than sets, so the set is copied into a list here and
        // readFromParcel builds a set from it again.
        out.writeStringList(new LinkedList<>(resKeys));
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
    }

    @Override
    public boolean performLocalOperation(Context ctx) {
        // The deleted count starts at zero and only grows, so this comparison holds whenever the
        // method returns normally.
        return (deleteLocalFilesRecursive(ctx, resKeys) >= 0);
    }

    @Override
    protected void onCleanUp(Context context) {
    }

    public int deleteLocalFilesRecursive(Context context, Set<String> resKeys) {

        // The given keys are expanded to every descendant key before any row is read, so size
        // below counts the whole tree.
        Set<String> gatheredFiles = ResourceHelper.gatherResourcesRecursive(context.getContentResolver(),
                resKeys, false, internalUserId);

        // These counters are AtomicIntegers because the anonymous callback can only capture
        // effectively final locals but still has to update them on each row.
        final AtomicInteger deleted = new AtomicInteger(0);
        final AtomicInteger i = new AtomicInteger(0);
        final int size = gatheredFiles.size();

        ResourceHelper.queryResourcesSafe(context.getContentResolver(), gatheredFiles, internalUserId,
                new ResourceHelper.CursorCallback() {
                    @Override
                    public boolean onNext(Cursor cursor) {
                        // Counts rows against the number of gathered files, so the last row seen
                        // gets parentKey.
                        boolean isLast = (i.incrementAndGet() == size);

                        String resKey = cursor.getString(cursor.getColumnIndex("resourceURI"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));

                        String ext = FilenameUtils.getExtension(name);
                        File offlineFile = FileUtils.getOfflineFile(context, internalUserId, resKey, ext, false);
                        // Only successful offline-file deletions are counted; the cache and
                        // thumbnail removals below do not change the returned number.
                        if (offlineFile.delete()) {
                            deleted.incrementAndGet();
                        }

                        File cacheFile = FileUtils.getCacheFile(context, internalUserId, resKey, ext, false);
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }

                        // The same helper with the flag set to true gives the thumbnail path for
                        // this key and extension.
                        File thumbFile = FileUtils.getCacheFile(context, internalUserId, resKey, ext, true);
                        if (thumbFile.exists()) {
                            thumbFile.delete();
                        }

                        String newParent = null;
                        // Example: with 3 gathered keys, the third row brings i to 3 and gets
                        // parentKey. If the query yields fewer rows than gathered keys, no row
                        // receives it.
                        if (isLast) {
                            newParent = parentKey;
                        }

                        ResourceHelper.markResourceSyncedInDB(context.getContentResolver(), cursor,
                                null, internalUserId, newParent);
                        return true;
                    }
                });

        // Runs once, after the query has handled all rows.
        notifyParent(context);
        return deleted.intValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
