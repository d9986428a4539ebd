/*
 * Sends a POST whose key-value body holds one entry, uri, set to the string form of uriToUpload.
 * The request goes to mRequestUri exactly as given, not to a path under the API entry point, and
 * the reply is read as ResponseUriInfo. There is no local database work, preparation or cleanup.
 * Both URIs and the body builder are written into parcels so the operation can be rebuilt from
 * one.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseUriInfo;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.KeyValueBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ResourceParameterBuilder;

public class UploadByUriOperation extends AbstractRestFSOperation<ResponseUriInfo> {
    private static final String LOGDAG = UploadByUriOperation.class.getSimpleName();

    private Uri mRequestUri;
    private Uri mUriToUpload;
    private KeyValueBodyBuilder mBuilder;

    public UploadByUriOperation(final Uri requestUri, final Uri uriToUpload, final UserId internalUserId) {
        // The path is null because getUrl and getSubstitutedPath supply the target instead.
        super(null, Method.POST, null, internalUserId);
        mRequestUri = requestUri;
        mUriToUpload = uriToUpload;

        // uriToUpload must be non-null here, since its toString() is put into the body during
        // construction.
        builder().put("uri", mUriToUpload.toString());
    }

    @Override
    public String getUrl(final String apiEntryPoint) {
        // apiEntryPoint is ignored; the full URL is the caller-supplied request URI, unchanged.
        return mRequestUri.toString();
    }

    @Override
    protected String getSubstitutedPath() {
        // Empty because the whole URL is fixed by mRequestUri and there is no path to substitute.
        return "";
    }

    @Override
    public void syncLocalDB(final Context ctx, final ResponseUriInfo responsePojo) throws LocalDataSyncFailedException {
        // do nothing
    }

    @Override
    protected void onPrepare(final Context context) throws PrepareOperationException {
        // do nothing
    }

    @Override
    protected void onCleanUp(final Context context) {
        // do nothing
    }

    @Override
    public void convertURLsToInternalKeys(final ResponseUriInfo responseWithRelativePaths) {
        // do nothing
    }

    @Override
    public KeyValueBodyBuilder builder() {
        // The constructor calls builder(), so mBuilder is already set for any instance built with
        // the public constructor.
        if (mBuilder == null) {
            mBuilder = new KeyValueBodyBuilder();
        }
        return mBuilder;
    }


    @Override
    protected void readBuilder(final Parcel in) {
        mBuilder = in.readParcelable(ResourceParameterBuilder.class.getClassLoader());

    }
    @Override
    protected void writeBuilder(final Parcel out) {
        // Writes the field directly rather than through builder(), so it writes whatever mBuilder
        // currently holds.
        out.writeParcelable(mBuilder, 0);
    }

    @Override
    public JavaType getResponseType(final TypeFactory typeFactory) {
        return typeFactory.constructType(ResponseUriInfo.class);
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Request URI first, then upload URI, then superclass state; readFromParcel reads in this
        // same order and must stay in step with it.
        out.writeParcelable(mRequestUri, flags);
        out.writeParcelable(mUriToUpload, flags);
        super.writeToParcel(out, flags);
    }

    @Override
    public void readFromParcel(final Parcel in) {
        mRequestUri = in.readParcelable(Uri.class.getClassLoader());
        mUriToUpload = in.readParcelable(Uri.class.getClassLoader());
        super.readFromParcel(in);
    }

    public static final Parcelable.Creator<UploadByUriOperation> CREATOR = new Parcelable.Creator<UploadByUriOperation>() {
        public UploadByUriOperation createFromParcel(final Parcel in) {
            return new UploadByUriOperation(in);
        }

        public UploadByUriOperation[] newArray(final int size) {
            return new UploadByUriOperation[size];
        }
    };

    private UploadByUriOperation(final Parcel in) {
        super(in);
    }
}
