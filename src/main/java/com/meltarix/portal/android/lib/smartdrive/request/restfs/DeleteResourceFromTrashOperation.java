/*
 * Sends a DELETE request for one resource and, once the server answers, removes that resource's
 * local row. The request has no body, so no builder state is parcelled; only the inherited state
 * is. Response entries whose entity field holds a path are rewritten to internal resource ids.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialInfoCompact;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.EmptyBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;

import java.util.Map;

/**
 * Implementation for the delete resource from trash operation.
 *
 * @see AbstractResourceOperation
 */
public class DeleteResourceFromTrashOperation extends AbstractResourceOperation<Map<String,
        ResponsePartialInfoCompact>> {

    /**
     * Path for this operation
     */
    public static final String PATH = "__RESID__";

    /**
     * Factory used by the {@link android.os.Parcel} class to generate instances
     */
    public static final Parcelable.Creator<DeleteResourceFromTrashOperation> CREATOR
            = new Parcelable.Creator<DeleteResourceFromTrashOperation>() {
        @Override
        public DeleteResourceFromTrashOperation createFromParcel(Parcel in) {
            return new DeleteResourceFromTrashOperation(in);
        }

        @Override
        public DeleteResourceFromTrashOperation[] newArray(int size) {
            return new DeleteResourceFromTrashOperation[size];
        }
    };

    /**
     * Require DELETE Method
     *
     * @param resource The file/folder to delete from trash
     */
    public DeleteResourceFromTrashOperation(String resource, UserId internalUserId) {
        super(PATH, Method.DELETE, null, internalUserId);
        // The resource key goes into the inherited field right after the super call rather than
        // through it.
        this.resourceId = resource;
    }

    protected DeleteResourceFromTrashOperation(Parcel in) {
        super(in);
    }

    @Override
    public EmptyBodyBuilder builder() {
        // A new empty builder is made on each call and keeps no state, which is why readBuilder
        // and writeBuilder do nothing.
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
    public void convertURLsToInternalKeys(Map<String, ResponsePartialInfoCompact> responseWithRelativePaths) {
        // A null response is skipped. Otherwise each value's non-empty entity is replaced in place
        // by convertToResourceId, and empty or null entities are left as they are.
        if (null != responseWithRelativePaths) {
            for (String k : responseWithRelativePaths.keySet()) {
                ResponsePartialInfoCompact r = responseWithRelativePaths.get(k);
                if (!TextUtils.isEmpty(r.entity)) {
                    r.entity = convertToResourceId(r.entity);
                }
            }
        }
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
    }

    @Override
    public void syncLocalDB(Context ctx, Map<String, ResponsePartialInfoCompact> rspPojo) throws LocalDataSyncFailedException {
        // The response content is not read; the local delete is keyed only on resourceId.
        execute(ctx.getContentResolver(), buildDeleteOperation(resourceId));
    }

    @Override
    protected void onCleanUp(Context context) {
    }
}
