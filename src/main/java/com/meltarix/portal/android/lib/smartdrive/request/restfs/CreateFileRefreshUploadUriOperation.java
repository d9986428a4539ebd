/*
 * Repeats the POST that creates a single file under a parent, with its overwrite flag set, so the
 * server returns a fresh upload URI for an upload that must start again. syncLocalDB requires
 * exactly one response entry. It stores the parsed upload URI only for status 200 or 201 with an
 * entity; 409 and all other statuses are just logged and leave the URI unchanged. The upload URI
 * and upload file are written to the Parcel ahead of the superclass data and read back in that
 * same order. The builder travels separately through the readBuilder and writeBuilder hooks.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialChildren;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ResourceParameterBuilder;
import com.meltarix.portal.android.lib.smartdrive.utils.UploadFile;

import java.util.Map;

/**
 * Creates a file on the server and returns a new upload uri. Note this operation should only be used if an upload
 * fails and a new Upload URI has to be generated. Use CreateFilesOperation instead!
 */
public class CreateFileRefreshUploadUriOperation extends AbstractChildrenOperation<ResponsePartialChildren> {

    private static final String LOGTAG = CreateFileRefreshUploadUriOperation.class.getSimpleName();

    public static final Parcelable.Creator<CreateFileRefreshUploadUriOperation> CREATOR = new Parcelable.Creator<CreateFileRefreshUploadUriOperation>() {
        @Override
        public CreateFileRefreshUploadUriOperation createFromParcel(Parcel in) {
            return new CreateFileRefreshUploadUriOperation(in);
        }

        @Override
        public CreateFileRefreshUploadUriOperation[] newArray(int size) {
            return new CreateFileRefreshUploadUriOperation[size];
        }
    };
    /**
     * Created lazily by builder() or replaced by readBuilder when restored from a Parcel.
     */
    private ResourceParameterBuilder mBuilder;
    /**
     * Stays null until a successful sync or a Parcel restore sets it.
     */
    private Uri mUploadUri;

    /**
     * Creates the given file again (overwriting it) to obtain a new upload uri.
     *
     * @param parentResource The URL-encoded resourceId of the parent resource
     */
    public CreateFileRefreshUploadUriOperation(String parentResource, UploadFile uploadFile, UserId internalUserId) {
        super(AbstractRestFSOperation.Method.POST, internalUserId);
        resourceId = parentResource;
        mUploadFile = uploadFile;

        // The true argument is the overwrite flag, so the existing file of the same name is
        // replaced and a new upload URI is issued.
        builder().addFile(uploadFile.getDisplayedName(), true, uploadFile.length());
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
    }

    @Override
    public void syncLocalDB(Context ctx, Map<String, ResponsePartialChildren> responsePojo) throws LocalDataSyncFailedException {
        // An empty or multi-entry reply throws IllegalArgumentException rather than the declared
        // sync exception. For example, 0 entries gives "received: 0 items".
        if (responsePojo.size() != 1) {
            throw new IllegalArgumentException("This operation works on single element, but received: " + responsePojo.size() + " items in response");
        }
        for (Map.Entry<String, ResponsePartialChildren> entry : responsePojo.entrySet()) {
            ResponsePartialChildren partialResult = entry.getValue();

            // A 200 or 201 without an entity fails this test and, not being 409, ends in the final
            // log branch.
            if ((partialResult.statusCode == 201 || partialResult.statusCode == 200) && partialResult.entity != null) {
                mUploadUri = Uri.parse(partialResult.entity.uploadURI);

            } else if (partialResult.statusCode == 409) {
                Log.w(LOGTAG, "status: is conflicted:" + partialResult);

            } else {
                Log.w(LOGTAG, "status: is not created:" + partialResult);
            }
        }
    }

    @Override
    protected void onCleanUp(Context context) {
        //NOOP
    }

    @Override
    public JavaType getResponseType(TypeFactory factory) {
        return factory.constructMapType(Map.class, String.class, ResponsePartialChildren.class);
    }

    /**
     * The constructor calls this, so a built instance always has a builder; a Parcel restore gets
     * one from readBuilder instead.
     */
    @Override
    public ResourceParameterBuilder builder() {
        if (mBuilder == null) {
            mBuilder = new ResourceParameterBuilder();
        }
        return mBuilder;
    }

    @Override
    protected void readBuilder(Parcel in) {
        mBuilder = in.readParcelable(ResourceParameterBuilder.class.getClassLoader());
    }

    @Override
    protected void writeBuilder(Parcel out) {
        out.writeParcelable(mBuilder, 0);
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order of upload URI, upload file, then superclass data must match readFromParcel
        // exactly.
        out.writeParcelable(mUploadUri, flags);
        out.writeSerializable(mUploadFile);
        super.writeToParcel(out, flags);
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Reads back in the order writeToParcel wrote.
        mUploadUri = in.readParcelable(Uri.class.getClassLoader());
        mUploadFile = (UploadFile) in.readSerializable();
        super.readFromParcel(in);
    }

    private CreateFileRefreshUploadUriOperation(Parcel in) {
        super(in);
    }

    /**
     * Null if the sync did not return a usable 200 or 201 entity.
     */
    public Uri getUploadUri() {
        return mUploadUri;
    }

    /**
     * Has no field initializer. Field initializers run after the superclass constructor, so one
     * here would replace any value readFromParcel assigns during super(in).
     */
    private UploadFile mUploadFile;
}
