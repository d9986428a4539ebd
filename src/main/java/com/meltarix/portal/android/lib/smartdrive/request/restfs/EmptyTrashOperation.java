/*
 * Empties a trash folder. It sends a bodyless POST for the trash resource, and on success deletes
 * in one operation every local row whose parent_id equals that resource. The response needs no
 * path conversion and no builder state is parcelled.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseInfo;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.AbstractBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.EmptyBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;

/**
 * Implementation for the empty trash operation.
 *
 * @see AbstractResourceOperation
 */
public class EmptyTrashOperation extends AbstractResourceOperation<ResponseInfo> {

    /**
     * Path for this operation
     */
    public static final String PATH = "__RESID__/empty";

    /**
     * Factory used by the {@link android.os.Parcel} class to generate instances
     */
    public static final Parcelable.Creator<EmptyTrashOperation> CREATOR
            = new Parcelable.Creator<EmptyTrashOperation>() {
        @Override
        public EmptyTrashOperation createFromParcel(Parcel in) {
            return new EmptyTrashOperation(in);
        }

        @Override
        public EmptyTrashOperation[] newArray(int size) {
            return new EmptyTrashOperation[size];
        }
    };

    /**
     * Require empty POST Method
     *
     * @param trashAliasResource The trash resource to be emptied
     */
    public EmptyTrashOperation(String trashAliasResource, UserId internalUserId) {
        super(PATH, Method.POST, null, internalUserId);
        // The trash resource's key is stored in the inherited resourceId, which syncLocalDB later
        // uses as the parent_id to match.
        this.resourceId = trashAliasResource;
    }

    public EmptyTrashOperation(Parcel in) {
        super(in);
    }

    @Override
    public AbstractBodyBuilder builder() {
        // Returns a fresh empty builder each time, so readBuilder and writeBuilder have nothing to
        // keep.
        return new EmptyBodyBuilder();
    }

    @Override
    protected void readBuilder(Parcel in) {
        // nothing to do
    }

    @Override
    protected void writeBuilder(Parcel out) {
        // nothing to do
    }

    @Override
    public void convertURLsToInternalKeys(ResponseInfo responseWithRelativePaths) {
        // nothing to do
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
    }

    @Override
    public void syncLocalDB(Context ctx, ResponseInfo rspPojo) throws LocalDataSyncFailedException {
        // rspPojo is not read; the local cleanup depends only on resourceId.
        execute(ctx.getContentResolver(), buildDeleteChildrenOperation(resourceId));
    }

    @Override
    protected void onCleanUp(Context context) {
    }

    private ContentProviderOperationWrapper buildDeleteChildrenOperation(String resourceId) {
        // The selection matches direct children only. For a trash key T it removes rows with
        // parent_id = T, but rows whose parent is one of those children do not match it. The first
        // argument is a readable label carried with the operation.
        return new ContentProviderOperationWrapper(
                "DELETE children of " + resourceId,
                ContentProviderOperation.newDelete(Contract.getBaseResourceContainerUri(internalUserId))
                        .withSelection("parent_id = ?", new String[]{resourceId})
                        .build());
    }
}
