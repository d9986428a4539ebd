/*
 * Sends one POST that creates several named files under a parent, adding each name to the builder
 * as a URI file, and collects the server's answer per name. syncLocalDB sorts the entries: 200 or
 * 201 with an entity stores the parsed upload URI under the name, 409 adds the name to the
 * conflict list, and anything else is only logged. Callers then read getUploadUris and
 * getConflictedFiles. All state except the builder is written to the Parcel before the superclass
 * data and read back in the same order; the builder goes through its own hooks.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates multiple files online. Response will contain one upload URI per created file.
 */
public class CreateFilesFromExternalUrisOperation extends AbstractChildrenOperation<ResponsePartialChildren> {

    private static final String LOGTAG = CreateFilesFromExternalUrisOperation.class.getSimpleName();

    public static final Parcelable.Creator<CreateFilesFromExternalUrisOperation> CREATOR = new Parcelable.Creator<CreateFilesFromExternalUrisOperation>() {
        @Override
        public CreateFilesFromExternalUrisOperation createFromParcel(Parcel in) {
            return new CreateFilesFromExternalUrisOperation(in);
        }

        @Override
        public CreateFilesFromExternalUrisOperation[] newArray(int size) {
            return new CreateFilesFromExternalUrisOperation[size];
        }
    };
    /**
     * Keys are the names of the created files as returned in the response
     */
    private HashMap<String, Uri> mNameToUploadUri;
    /**
     * The caller's list is kept as given, not copied.
     */
    private List<String> mUploadingResources;
    /**
     * Names the server answered with 409.
     */
    private List<String> mConflictedResources;
    private ResourceParameterBuilder mBuilder;
    /**
     * Kept and written to the Parcel along with the other state.
     */
    private boolean mForceOverwrite;

    private CreateFilesFromExternalUrisOperation(Parcel in) {
        super(in);
    }

    public CreateFilesFromExternalUrisOperation(String parentResource, List<String> fileNames, boolean overwriteExistingFiles, UserId userId) {
        super(AbstractRestFSOperation.Method.POST, userId);
        resourceId = parentResource;
        mUploadingResources = fileNames;
        // Set here, not as field initializers: those would run after super(in) and wipe the
        // state readFromParcel restored.
        mNameToUploadUri = new HashMap<>();
        mConflictedResources = new ArrayList<>();
        mForceOverwrite = overwriteExistingFiles;
        // One builder entry per name, in list order.
        for (String fileName : mUploadingResources) {
            builder().addUriFile(fileName);
        }
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
    }

    @Override
    public void syncLocalDB(Context ctx, Map<String, ResponsePartialChildren> responsePojo) throws LocalDataSyncFailedException {
        // A name that fails every branch below ends up in neither the upload map nor the conflict
        // list.
        for (Map.Entry<String, ResponsePartialChildren> entry : responsePojo.entrySet()) {
            String resName = entry.getKey();

            ResponsePartialChildren partialResult = entry.getValue();

            // A success status without an entity falls through to the final log branch.
            if ((partialResult.statusCode == 201 || partialResult.statusCode == 200) && partialResult.entity != null) {
                Uri uploadURI = Uri.parse(partialResult.entity.uploadURI);
                mNameToUploadUri.put(resName, uploadURI);

            } else if (partialResult.statusCode == 409) {
                Log.w(LOGTAG, "status: is conflicted:" + partialResult);
                mConflictedResources.add(resName);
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
        // The map is written as a count followed by name and URI pairs; readFromParcel relies on
        // this layout.
        out.writeInt(mNameToUploadUri.size());
        for (Map.Entry<String, Uri> entry : mNameToUploadUri.entrySet()) {
            out.writeString(entry.getKey());
            out.writeParcelable(entry.getValue(), flags);
        }
        out.writeStringList(mUploadingResources);
        out.writeStringList(mConflictedResources);
        out.writeByte((byte) (mForceOverwrite ? 1 : 0));
        super.writeToParcel(out, flags);
    }

    @Override
    public void readFromParcel(Parcel in) {
        int uploadUrisSize = in.readInt();
        // Sized from the stored count; a LinkedHashMap keeps the names in the order they were
        // written.
        mNameToUploadUri = new LinkedHashMap<>(uploadUrisSize);
        for (int i = 0; i < uploadUrisSize; i++) {
            String key = in.readString();
            Uri value = in.readParcelable(Uri.class.getClassLoader());
            mNameToUploadUri.put(key, value);
        }
        // readStringList fills an existing list, so both lists must exist before the reads below.
        mUploadingResources = new ArrayList<>();
        mConflictedResources = new ArrayList<>();
        in.readStringList(mUploadingResources);
        in.readStringList(mConflictedResources);
        // Any byte other than 1 reads as false; writeToParcel only writes 0 or 1.
        mForceOverwrite = in.readByte() == 1;

        super.readFromParcel(in);
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up here.
     */
    public List<String> getConflictedFiles() {
        return mConflictedResources;
    }

    /**
     * Returns the internal map itself; it is empty until syncLocalDB or a Parcel restore fills it.
     */
    public HashMap<String, Uri> getUploadUris() {
        return mNameToUploadUri;
    }
}
