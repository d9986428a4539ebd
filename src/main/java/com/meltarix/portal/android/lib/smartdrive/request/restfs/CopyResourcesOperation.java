/*
 * Copies several resources into one target parent with a single POST to "<target>/children/copy".
 * The body lists the source keys. The response parses as a map from string keys to
 * ResponsePartialInfoCompact. Each entry's entity URL is turned into a resource key before
 * syncLocalDB passes the prepared operations to the batch executor of the base class. The builder
 * is parcelled through writeBuilder and readBuilder so the operation can be rebuilt from a Parcel.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialInfoCompact;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ResourceListBuilder;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Operation to copy potentially many resources in one call.
 */
public class CopyResourcesOperation extends AbstractChildrenOperation<ResponsePartialInfoCompact> {

    public static final String PATH = PLACEHOLDER_RESID + "/children/copy";//$NON-NLS-1$

    public static final Parcelable.Creator<CopyResourcesOperation> CREATOR = new Parcelable.Creator<CopyResourcesOperation>() {
        @Override
        public CopyResourcesOperation createFromParcel(final Parcel in) {
            return new CopyResourcesOperation(in);
        }

        @Override
        public CopyResourcesOperation[] newArray(final int size) {
            return new CopyResourcesOperation[size];
        }
    };

    /**
     * Has no initializer on purpose: readBuilder sets it while the super(in) constructor runs, and
     * an initializer would then reset it.
     */
    ResourceListBuilder mBuilder;

    public CopyResourcesOperation(final String[] from, final String targetParentResource, final UserId internalUserId) {
        super(PATH, Method.POST, internalUserId);
        // The target key replaces the placeholder in PATH. For example, "res/7" gives
        // "res/7/children/copy".
        resourceId = targetParentResource;
        mBuilder = new ResourceListBuilder();
        final String[] tmpNames = new String[from.length];
        for (int i = 0; i < from.length; i++) {
            // Each source key gets three ".." segments in front of it, so "res/42" becomes
            // "../../../res/42" in the body.
            tmpNames[i] = ".." + "/" + ".." + "/" + ".." + "/" + from[i];
        }
        builder().addResources(tmpNames);
    }

    public CopyResourcesOperation(final Parcel in) {
        super(in);
    }

    @Override
    public JavaType getResponseType(TypeFactory typeFactory) {
        return typeFactory.constructMapType(Map.class, String.class, ResponsePartialInfoCompact.class);
    }

    @Override
    public ResourceListBuilder builder() {
        return mBuilder;
    }

    @Override
    protected void readBuilder(final Parcel in) {
        mBuilder = in.readParcelable(ResourceListBuilder.class.getClassLoader());
    }

    @Override
    public void convertURLsToInternalKeys(final Map<String, ResponsePartialInfoCompact> responseWithRelativePaths) {
        if (responseWithRelativePaths != null) {
            for (final String key : responseWithRelativePaths.keySet()) {
                final ResponsePartialInfoCompact partial = responseWithRelativePaths.get(key);
                // Only a non-empty entity is rewritten. A map value that is null would throw here,
                // because partial is dereferenced without a check.
                if (!TextUtils.isEmpty(partial.entity)) {
                    partial.entity = convertToResourceId(partial.entity);
                }
            }
        }
    }

    @Override
    protected void writeBuilder(final Parcel out) {
        out.writeParcelable(mBuilder, 0);
    }

    /**
     * Uses the given builder as is and leaves mPath null, so getSubstitutedPath yields "" for this
     * instance.
     */
    public CopyResourcesOperation(final Method requestMethod, final ResourceListBuilder builder, final UserId internalUserId) {
        super(requestMethod, internalUserId);
        mBuilder = builder;
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
    }

    @Override
    public void syncLocalDB(Context ctx, final Map<String, ResponsePartialInfoCompact> responsesPojo) throws LocalDataSyncFailedException {
        final List<ContentProviderOperationWrapper> ops = syncInsertCopiedResources(responsesPojo);
        // Applies the list as one provider batch; any failure comes back as
        // LocalDataSyncFailedException.
        execute(ctx.getContentResolver(), ops);

    }

    @Override
    protected void onCleanUp(Context context) {
    }

    private List<ContentProviderOperationWrapper> syncInsertCopiedResources(Map<String, ResponsePartialInfoCompact> responsesPojo) {
        return new LinkedList<>();
    }
}
