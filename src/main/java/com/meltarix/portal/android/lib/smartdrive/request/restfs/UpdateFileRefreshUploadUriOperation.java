/*
 * Sends a POST for one file resource and reads the JSON reply as ResponseMetaInfo. Its only local
 * effect is keeping the upload URI from that reply. After the request, syncLocalDB parses the
 * reply's uploadURI into mUploadUri, and callers then fetch it with getUploadUri. The request
 * carries an empty body. writeToParcel and readFromParcel keep the URI across parceling by
 * handling it ahead of the superclass state.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseMetaInfo;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.EmptyBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ResourceListBuilder;

public class UpdateFileRefreshUploadUriOperation extends AbstractResourceOperation<ResponseMetaInfo> {

    /**
     * Path handed to the superclass constructor; the id of the resource itself is kept separately
     * in the inherited resourceId field.
     */
    public static final String PATH = "__RESID__";

    private EmptyBodyBuilder mBuilder;
    /**
     * Stays null until syncLocalDB has run or a parcel holding a URI has been read, so
     * getUploadUri returns null before that.
     */
    private Uri mUploadUri;

    /**
     * Create a new operation
     *
     * @param resourceId     The resourceId of the file which should be updated
     * @param internalUserId ID of FileInfo's user.
     */
    public UpdateFileRefreshUploadUriOperation(final String resourceId, final UserId internalUserId) {
        // No ETag is sent. resourceId is assigned after the super call because the field is
        // inherited, not declared here.
        super(PATH, Method.POST, null, internalUserId);
        this.resourceId = resourceId;
    }

    @Override
    public void syncLocalDB(final Context ctx, final ResponseMetaInfo responsePojo) throws LocalDataSyncFailedException {
        // Only the upload URI is taken from the response; nothing is written to the content
        // provider.
        mUploadUri = Uri.parse(responsePojo.uploadURI);
    }

    @Override
    public void convertURLsToInternalKeys(final ResponseMetaInfo responseWithRelativePaths) {
        // do nothing here
    }

    @Override
    public EmptyBodyBuilder builder() {
        // Created lazily on first use, so writeBuilder, which goes through builder(), never writes
        // a null builder.
        if (mBuilder == null) {
            mBuilder = new EmptyBodyBuilder();
        }
        return mBuilder;
    }

    @Override
    protected void readBuilder(final Parcel in) {
        mBuilder = in.readParcelable(ResourceListBuilder.class.getClassLoader());
    }

    @Override
    protected void writeBuilder(final Parcel out) {
        out.writeParcelable(builder(), 0);
    }

    @Override
    protected void onPrepare(final Context context) throws PrepareOperationException {
        // do nothing here
    }

    @Override
    protected void onCleanUp(final Context context) {
        // do nothing here
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The URI goes into the parcel before the superclass state, so readFromParcel must read it
        // first to keep the fields aligned.
        out.writeParcelable(mUploadUri, flags);
        super.writeToParcel(out, flags);
    }

    @Override
    public void readFromParcel(final Parcel in) {
        mUploadUri = in.readParcelable(Uri.class.getClassLoader());
        super.readFromParcel(in);
    }

    @Override
    public JavaType getResponseType(final TypeFactory typeFactory) {
        return typeFactory.constructType(ResponseMetaInfo.class);
    }

    public Uri getUploadUri() {
        return mUploadUri;
    }

    public static final Parcelable.Creator<UpdateFileRefreshUploadUriOperation> CREATOR = new Parcelable.Creator<UpdateFileRefreshUploadUriOperation>() {
        public UpdateFileRefreshUploadUriOperation createFromParcel(final Parcel in) {
            return new UpdateFileRefreshUploadUriOperation(in);
        }

        public UpdateFileRefreshUploadUriOperation[] newArray(final int size) {
            return new UpdateFileRefreshUploadUriOperation[size];
        }
    };

    protected UpdateFileRefreshUploadUriOperation(final Parcel in) {
        super(in);
    }

}
