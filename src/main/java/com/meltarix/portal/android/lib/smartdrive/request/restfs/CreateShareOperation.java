package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseSingleShare;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ShareParameterBuilder;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Creates a share for one resource via POST and inserts each returned share into the local share
 * table. The response is a map of string keys to ResponseSingleShare.
 */
public class CreateShareOperation extends AbstractCRUDOperation<ResponseSingleShare> {

    /**
     * Path to share a resource.
     */
    public static final String PATH = "__RESID__/share";

    /**
     * Factory used by the {@link android.os.Parcel} class to generate instances
     */
    public static final Parcelable.Creator<CreateShareOperation> CREATOR
            = new Parcelable.Creator<CreateShareOperation>() {
        @Override
        public CreateShareOperation createFromParcel(Parcel source) {
            return new CreateShareOperation(source);
        }

        @Override
        public CreateShareOperation[] newArray(int size) {
            return new CreateShareOperation[size];
        }
    };

    ShareParameterBuilder mBuilder;

    /**
     * resKey becomes resourceId, the value that insert rows and delete selections use. The share
     * name goes into the body builder right away, so writeBuilder carries it into a parcel.
     */
    public CreateShareOperation(String resKey, String name, UserId internalUserId) {
        super(PATH, Method.POST, null, internalUserId);
        resourceId = resKey;

        builder().addShare(name);
    }

    public CreateShareOperation(Parcel in) {
        super(in);
    }

    @Override
    public void convertURLsToInternalKeys(Map<String, ResponseSingleShare> responseWithRelativePaths) {
        // nothing to do
    }

    @Override
    public JavaType getResponseType(TypeFactory typeFactory) {
        // Must match the map type that syncLocalDB and syncShares read from the response.
        return typeFactory.constructMapType(Map.class, String.class, ResponseSingleShare.class);
    }

    @Override
    public ShareParameterBuilder builder() {
        // mBuilder has no initializer, so the first builder() call creates it; after unparcelling,
        // readBuilder supplies it instead.
        if (null == mBuilder) {
            mBuilder = new ShareParameterBuilder();
        }
        return mBuilder;
    }

    @Override
    protected void readBuilder(Parcel in) {
        mBuilder = in.readParcelable(ShareParameterBuilder.class.getClassLoader());
    }

    @Override
    protected void writeBuilder(Parcel out) {
        // Must stay symmetric with readBuilder: one parcelable, same slot, same class loader.
        out.writeParcelable(mBuilder, 0);
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
    }

    @Override
    protected void onCleanUp(Context context) {
    }

    /**
     * Insert share into database.
     *
     * @param ctx     The application's context.
     * @param rspPojo The response object.
     */
    @Override
    public void syncLocalDB(Context ctx, Map rspPojo) throws LocalDataSyncFailedException {
        // Every insert goes into one list handed to execute; a response with no usable shares
        // gives an empty list.
        List<ContentProviderOperationWrapper> syncOps = new LinkedList<>();
        syncOps.addAll(syncShares(rspPojo));
        execute(ctx.getContentResolver(), syncOps);
    }

    /**
     * Returns a list containing the operations to delete all metadata in {@link
     * Contract} associated to this resource.
     *
     * @param resKey Key of the resource whose shares should be deleted. Must be absolute to user.
     * @return A list with all operations to be performed.
     */
    private List<ContentProviderOperationWrapper> deleteShares(String resKey) {
        List<ContentProviderOperationWrapper> result = new LinkedList<>();
        result.add(buildDeleteShares(resourceId));
        return result;
    }

    /**
     * Returns a list containing the operations to sync the list of shares in {@link
     * Contract} for this resource.
     *
     * @param shares Map representing the shares: {handles as keys, ShareInfos as values} to insert
     *               in db.
     * @return A list with all operations to be performed.
     */
    private Collection<? extends ContentProviderOperationWrapper> syncShares(Map<String, ResponseSingleShare> shares) {
        List<ContentProviderOperationWrapper> result = new LinkedList<>();

        // Shares whose entity is null get no row.
        for (ResponseSingleShare r : shares.values()) {
            if (r.entity != null) {
                result.add(buildInsertShare(r));
            }
        }
        return result;
    }

    /**
     * Returns an operation to batch-insert a share into the db.
     */
    private ContentProviderOperationWrapper buildInsertShare(ResponseSingleShare share) {
        // Each permission entry becomes its own column: an entry (P, true) is stored as
        // permission_P = true.
        ContentValues values = getOrm().toContentValues(share.entity);

        for (Map.Entry<Contract.Permission, Boolean> p : share.entity.permission.entrySet()) {
            values.put("permission_" + p.getKey().name(), p.getValue());
        }
        // Links the row to this resource; buildDeleteShares selects on this same column.
        values.put("sharedResourceURI", resourceId);
        // pin is dropped from the values, so it is never written to the share row.
        values.remove("pin");

        ContentProviderOperationWrapper op = new ContentProviderOperationWrapper(
                "Insert share " + share.entity.name + "(" + resourceId + ")",
                ContentProviderOperation.newInsert(Contract.getBaseShareUri(internalUserId))
                        .withValues(values)
                        .build()
        );
        return op;
    }

    /**
     * Delete all shares associated to a resource
     *
     * @param resKey Resource key, relative to user.
     * @return The delete operation.
     */
    private ContentProviderOperationWrapper buildDeleteShares(String resKey) {
        return new ContentProviderOperationWrapper(
                "DELETING SHARES for " + resKey,
                ContentProviderOperation.newDelete(Contract.getBaseShareUri(internalUserId))
                        .withSelection("sharedResourceURI = ?", new String[]{resKey})
                        .build());

    }
}
