/*
 * Renames one resource. The constructor stores the new name in the patch builder under namespace
 * ui:fs and property name, and the superclass sends that body. Once the server answers,
 * syncLocalDB writes the name and its normalized form to the local resource row, then marks the
 * row synced and deletes any offline copy of the file. The response map is not read. The new name
 * is always taken back from the builder, so an instance restored from a parcel syncs with the name
 * it was created with.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialInfoCompact;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;
import com.meltarix.portal.android.lib.smartdrive.utils.ResourceHelper;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Operation for updating a resource's name
 */
public class UpdateResourceNameOperation extends AbstractPatchUpdateResourcePropertyOperation {
    public static final String NAMESPACE_FILEINFO = "ui:fs";
    public static final String PROPERTY_NAME = "name";

    /**
     * Creates an instance of this operation.
     *
     * @param resourceId     ResourceID of the fileInfo we want to modify
     * @param newName        the new name of the file
     * @param internalUserId ID of FileInfo's user.
     */
    public UpdateResourceNameOperation(final String resourceId, final String newName, final UserId internalUserId) {
        super(internalUserId);

        this.resourceId = resourceId;

        // The builder is the only place the new name is kept; syncResourceName reads it back from
        // here rather than from a separate field.
        builder().setPropertyTo(NAMESPACE_FILEINFO, PROPERTY_NAME, newName);
    }

    @Override
    protected void onPrepare(final Context context) throws PrepareOperationException {
        // intentionally left empty
    }

    @Override
    protected void onCleanUp(final Context context) {
        // intentionally left empty
    }

    @Override
    public void syncLocalDB(final Context context, final Map<String, ResponsePartialInfoCompact> responseInfo) throws LocalDataSyncFailedException {
        final ContentResolver contentResolver = context.getContentResolver();

        final List<ContentProviderOperationWrapper> operations = syncResourceName();
        // The rename is applied before the file lookup, so the row read in removeLocallyStoredFile
        // is queried after the name columns were updated.
        execute(contentResolver, operations);

        removeLocallyStoredFile(context, contentResolver);
    }

    @Override
    public void convertURLsToInternalKeys(final Map<String, ResponsePartialInfoCompact> responseWithRelativePaths) {
        //Do nothing
    }

    private void removeLocallyStoredFile(final Context context, final ContentResolver contentResolver) {
        final Cursor c = ResourceHelper.queryResource(contentResolver, resourceId, internalUserId);
        try {
            // An empty cursor means there is no local row for this resource. Nothing is marked or
            // deleted; only an error is logged.
            if (c.moveToFirst()) {
                // The row is marked synced before its offline copy is located from the cursor that
                // was read before this call.
                ResourceHelper.markResourceSyncedInDB(contentResolver, resourceId, null , internalUserId);
                final File offlineFile = FileUtils.getOfflineFile(context, internalUserId, c, false);
                // No offline copy exists when getOfflineFile returns null, so there is nothing to
                // delete.
                if (offlineFile != null) {
                    offlineFile.delete();
                }
            } else {
                Log.e(LOGTAG, "Could not get cursor for resourceKey: " + resourceId);
            }
        } finally {
            // Closed in finally so the cursor is released even if marking the row or locating the
            // file throws.
            c.close();
        }
    }

    /**
     * Builds a one-element list, since execute takes a list of wrapped operations.
     */
    private List<ContentProviderOperationWrapper> syncResourceName() {
        final List<ContentProviderOperationWrapper> operations = new LinkedList<>();
        final String name = builder().getProperty(NAMESPACE_FILEINFO, PROPERTY_NAME);
        operations.add(buildUpdateNameOperation(resourceId, name));

        return operations;
    }

    private ContentProviderOperationWrapper buildUpdateNameOperation(final String resourceId, final String name) {
        // The id is appended with appendEncodedPath, so it goes into the row URI as given, without
        // further escaping.
        final Uri resourceUri = Contract.getBaseResourceUri(internalUserId).buildUpon()
                .appendEncodedPath(resourceId)
                .build();

        // Both name and name_normalized are set in the same update, so the two columns change
        // together for each rename.
        final ContentProviderOperation operation = ContentProviderOperation.newUpdate(resourceUri)
                .withValue("name", name)
                .withValue("name_normalized", ResourceHelper.normalizeFileName(name)).build();

        return new ContentProviderOperationWrapper("UPDATING name of " + resourceId + " to:" + name, operation, 1, 1);
    }

    public UpdateResourceNameOperation(final Parcel in) {
        super(in);
    }

    /**
     * Declared with the base type, so newArray returns an array of
     * AbstractPatchUpdateResourcePropertyOperation rather than of this class.
     */
    public static final Parcelable.Creator<AbstractPatchUpdateResourcePropertyOperation> CREATOR = new Parcelable.Creator<AbstractPatchUpdateResourcePropertyOperation>() {
        public AbstractPatchUpdateResourcePropertyOperation createFromParcel(final Parcel in) {
            return new UpdateResourceNameOperation(in);
        }

        public AbstractPatchUpdateResourcePropertyOperation[] newArray(final int size) {
            return new AbstractPatchUpdateResourcePropertyOperation[size];
        }
    };
}
