/*
 * Moves a set of child resources into a target container with one POST, then removes their old
 * parent links locally. The request target is the target container. The moved keys go into a
 * ResourceListBuilder as relative paths, and the source parent is kept to build delete selections.
 * After the call, syncLocalDB turns the per-resource response map into deletes of (child, old
 * parent) rows and runs them in one execute call. Both the source parent and the builder travel
 * through the Parcel.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialInfoCompact;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialMultiResource;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ResourceListBuilder;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MoveResourcesOperation extends AbstractChildrenOperation<ResponsePartialInfoCompact> {
    private static final String PATH = "__RESID__/children/move";

    public static final Parcelable.Creator<MoveResourcesOperation> CREATOR
            = new Parcelable.Creator<MoveResourcesOperation>() {
        @Override
        public MoveResourcesOperation createFromParcel(Parcel in) {
            return new MoveResourcesOperation(in);
        }

        @Override
        public MoveResourcesOperation[] newArray(int size) {
            return new MoveResourcesOperation[size];
        }
    };
    private String mSourceParentContainer;
    private ResourceListBuilder mBuilder;

    public MoveResourcesOperation(String parentContainer, String[] fromResourceKeys, String targetParentResource, UserId internalUserId) {
        super(PATH, Method.POST, internalUserId);
        // The request is sent to the target parent, while the source parent only selects which
        // link rows to delete after the move.
        this.resourceId = targetParentResource;
        mSourceParentContainer = parentContainer;
        mBuilder = new ResourceListBuilder();

        String[] fromResources = new String[fromResourceKeys.length];

        for (int i = 0; i < fromResourceKeys.length; i++) {
            // Each key gets the same prefix, for example "a/b" becomes "../../../a/b".
            // syncMovesResources undoes this by keeping the last two path segments.
            fromResources[i] = "../../../" + fromResourceKeys[i];
        }

        builder().addResources(fromResources);
    }

    public String getTarget() {
        return resourceId;
    }

    public MoveResourcesOperation(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // This must follow super.writeToParcel, because readFromParcel reads it back after
        // super.readFromParcel.
        out.writeString(mSourceParentContainer);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mSourceParentContainer = in.readString();
    }

    @Override
    protected void readBuilder(Parcel in) {
        mBuilder = in.readParcelable(ResourceListBuilder.class.getClassLoader());
    }

    @Override
    protected void writeBuilder(Parcel out) {
        out.writeParcelable(mBuilder, 0);
    }

    @Override
    public JavaType getResponseType(TypeFactory factory) {
        // The response is read as a map from a relative resource path to that resource's partial
        // result.
        return factory.constructMapType(Map.class, String.class, ResponsePartialInfoCompact.class);
    }

    @Override
    public ResourceListBuilder builder() {
        return mBuilder;
    }

    public String getSourceParent() {
        return mSourceParentContainer;
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
        // Empty, no preparations necessary for this request
    }

    @Override
    public void syncLocalDB(Context ctx, Map<String, ResponsePartialInfoCompact> responsePojo) throws LocalDataSyncFailedException {
        execute(ctx.getContentResolver(), syncMovesResources(responsePojo));
    }

    @Override
    protected void onCleanUp(Context context) {
        // Empty, no detail here to actualize the DB or something else
    }

    private List<ContentProviderOperationWrapper> syncMovesResources(Map<String, ResponsePartialInfoCompact> responsePojo) {
        List<ContentProviderOperationWrapper> syncOps = new LinkedList<>();

        // A null response or one without errors is taken as every listed resource having moved.
        // Otherwise only entries reporting 301 are unlinked from the old parent.
        if (responsePojo == null || countMultipartErrors(responsePojo) == 0) {
            for (String s : builder().getResources()) {
                String[] split = s.split("/");
                // This rebuilds the key from the last two segments, for example "../../../a/b"
                // splits into five parts and yields "a/b".
                String childRes = split[split.length - 2] + "/" + split[split.length - 1];
                syncOps.add(buildRemoveFromParent(childRes, mSourceParentContainer));
            }
        } else {
            for (String relativeResource : responsePojo.keySet()) {
                ResponsePartialMultiResource responsePart = responsePojo.get(relativeResource);
                // In the error case the key comes from the response map, so it is converted from a
                // relative path rather than read back from the builder.
                String childRes = convertToResourceId(relativeResource);

                if (responsePart.statusCode == 301) {
                    syncOps.add(buildRemoveFromParent(childRes, mSourceParentContainer));
                }
            }
        }

        return syncOps;
    }

    private ContentProviderOperationWrapper buildRemoveFromParent(String childRes, String oldParentRes) {
        // Deletes only the link row matching both the child and the old parent, so other parent
        // links of the same child stay.
        return new ContentProviderOperationWrapper("DELETE resource " + childRes + " from " + oldParentRes,
                ContentProviderOperation.newDelete(Contract.getBaseResourceContainerUri(internalUserId))
                        .withSelection("child_id = ? AND parent_id = ?", new String[]{childRes, oldParentRes}).build(), 1, 1);
    }
}
