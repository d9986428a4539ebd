/*
 * Fetches a single resource through the inherited list logic without expecting child nodes. When a
 * parent was given, it also links the result under that parent after the local sync.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltarix.portal.android.lib.smartdrive.business.ResponseInfo;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;

public class GetResourceOperation extends ListOperation {
    /**
     * When null, no parent link is written after sync; it is parcelled after the inherited state.
     */
    private String mParentId;


    public static final Parcelable.Creator<GetResourceOperation> CREATOR
            = new Parcelable.Creator<GetResourceOperation>() {
        @Override
        public GetResourceOperation createFromParcel(Parcel in) {
            return new GetResourceOperation(in);
        }

        @Override
        public GetResourceOperation[] newArray(int size) {
            return new GetResourceOperation[size];
        }
    };


    public GetResourceOperation(String parentId, String resId, UserId internalUserId) {
        super(resId, internalUserId);
        mParentId = parentId;
    }

    private GetResourceOperation(Parcel in) {
        super(in);
    }

    @Override
    protected boolean expectingChildNodes() {
        return false;
    }

    @Override
    public void syncLocalDB(Context context, ResponseInfo rspPojo) throws LocalDataSyncFailedException {
        // The inherited sync runs first, so the resource itself is stored before the parent link
        // is upserted.
        super.syncLocalDB(context, rspPojo);

        if (null != mParentId) {
            execute(context.getContentResolver(), buildUpsertChildOperation(mParentId, rspPojo));
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the superclass data and read back at the same position by readFromParcel;
        // writeString also accepts null.
        out.writeString(mParentId);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mParentId = in.readString();
    }


}
