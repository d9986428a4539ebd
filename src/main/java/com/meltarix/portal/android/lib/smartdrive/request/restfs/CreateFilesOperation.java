/*
 * Uploads local content in two stages. onPrepare copies every source URI into internal storage and
 * adds one file entry per copy to the builder; the POST then creates the files and the server
 * answers per displayed name. syncLocalDB records 409 answers as conflicted source URIs and other
 * non-success names as failed. onCleanUp deletes every temp copy when there is no result.
 * Otherwise it pairs each created file's resource id and upload URI with its temp copy as an
 * UploadResource and deletes the copies of failed files. The displayed name is the key shared by
 * the request, the response and all name maps.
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
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ResourceParameterBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.util.Resource;
import com.meltarix.portal.android.lib.smartdrive.request.util.UploadCallback;
import com.meltarix.portal.android.lib.smartdrive.request.util.UploadResource;
import com.meltarix.portal.android.lib.smartdrive.utils.FileImportHelper;
import com.meltarix.portal.android.lib.smartdrive.utils.UploadFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The UploadCallback methods and the multipart check below have empty bodies.
 */
public class CreateFilesOperation extends AbstractChildrenOperation<ResponsePartialChildren> implements UploadCallback {

    private static final String LOGTAG = CreateFilesOperation.class.getSimpleName();

    public static final Parcelable.Creator<CreateFilesOperation> CREATOR = new Parcelable.Creator<CreateFilesOperation>() {
        @Override
        public CreateFilesOperation createFromParcel(Parcel in) {
            return new CreateFilesOperation(in);
        }

        @Override
        public CreateFilesOperation[] newArray(int size) {
            return new CreateFilesOperation[size];
        }
    };
    /**
     * Names with a status other than 200, 201 or 409; used to choose which temp copies to delete.
     * Not written to the Parcel.
     */
    private final Set<String> mFailedFiles = new HashSet<>();
    /**
     * Rebuilt by onCleanUp and read through getUploadResources.
     */
    private final List<UploadResource> mUploadResources = new ArrayList<>();
    /**
     * Source URIs whose names the server answered with 409.
     */
    private final List<Uri> mConflictedItems = new ArrayList<>();
    /**
     * Maps each displayed name to the source URI it was copied from. It is not written to the
     * Parcel, so a restored instance starts empty and getSourceByFileName returns null.
     */
    private final HashMap<String, Uri> mSourceToName = new HashMap<>();
    private ResourceParameterBuilder mBuilder;
    /**
     * the map key describes the position of the value in the request as well as in the result
     */
    private Map<String, UploadFile> mTmpFileNameToFile;
    /**
     * Written with writeTypedList and read back with createTypedArrayList.
     */
    private List<Uri> mSourceUris;
    private boolean mForceOverwrite;

    private CreateFilesOperation(Parcel in) {
        super(in);
    }

    /**
     * @param parentResource The URL-encoded resourceId of the parent resource the files should be uploaded to
     * @param sourceUris     The list of file uris that should be uploaded.
     */
    public CreateFilesOperation(String parentResource, List<Uri> sourceUris, boolean overwriteExistingFiles, UserId userId) {
        super(AbstractRestFSOperation.Method.POST, userId);
        resourceId = parentResource;
        // A LinkedHashMap keeps names in copy order, so cleanup and the Parcel walk files in the
        // order they were added.
        if (mTmpFileNameToFile == null) {
            mTmpFileNameToFile = new LinkedHashMap<>();
        }

        mSourceUris = sourceUris;
        mForceOverwrite = overwriteExistingFiles;
    }

    /**
     * Each source gets one builder entry and two map entries under its displayed name. Sources a
     * and b named x.jpg and y.jpg give two of each; two sources with the same name leave only the
     * later one in the maps. An IOException midway leaves the copies made so far recorded.
     */
    private void copyFilesToInternalStorage(Context ctx) throws IOException {
        // prepare a list with file names for the request
        // also keep a map from the file names to the files for later
        // (after the request) when the file content needs to be uploaded
        for (Uri sourceUri : mSourceUris) {
            UploadFile uploadFile = FileImportHelper.copyToInternalStorage(ctx, internalUserId, sourceUri);
            builder().addFile(uploadFile.getDisplayedName(), mForceOverwrite, uploadFile.length());
            mTmpFileNameToFile.put(uploadFile.getDisplayedName(), uploadFile);
            mSourceToName.put(uploadFile.getDisplayedName(), sourceUri);
        }
    }

    @Override
    public JavaType getResponseType(TypeFactory factory) {
        return factory.constructMapType(Map.class, String.class, ResponsePartialChildren.class);
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is count, name and file pairs, source URIs, flag, then superclass data;
        // readFromParcel reads in exactly this order.
        out.writeInt(mTmpFileNameToFile.size());
        for (Map.Entry<String, UploadFile> entry : mTmpFileNameToFile.entrySet()) {
            out.writeString(entry.getKey());
            out.writeSerializable(entry.getValue());
        }
        out.writeTypedList(mSourceUris);
        out.writeByte((byte) (mForceOverwrite ? 1 : 0));
        super.writeToParcel(out, flags);
    }

    @Override
    public void readFromParcel(Parcel in) {
        mTmpFileNameToFile = new LinkedHashMap<>();
        // The loop bound comes from the count that writeToParcel stored first.
        for (int i = 0, mTmpFilesSize = in.readInt(); i < mTmpFilesSize; i++) {
            String key = in.readString();
            UploadFile value = (UploadFile) in.readSerializable();
            mTmpFileNameToFile.put(key, value);
        }
        mSourceUris = in.createTypedArrayList(Uri.CREATOR);
        mForceOverwrite = in.readByte() == 1;
        super.readFromParcel(in);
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

    /**
     * Runs before the request, so the builder is filled only here, not in the constructor.
     */
    @Override
    protected void onPrepare(Context context) throws SmartDriveException, PrepareOperationException {
        try {
            copyFilesToInternalStorage(context);
        } catch (FileNotFoundException e) {
            throw new PrepareOperationException("Could not copy files to internal storage", e);
        } catch (IOException e) {
            throw new SmartDriveException(SmartDriveException.ErrorType.NOT_ENOUGH_DISK_SPACE, "Could not copy files to internal storage");
        }
    }

    @Override
    public void syncLocalDB(Context ctx, Map<String, ResponsePartialChildren> responsePojo) throws LocalDataSyncFailedException {

        // Only sorts the statuses; this operation writes nothing to the local database.
        prepareFilesForUpload(responsePojo);
    }

    /**
     * Success entries are skipped here and handled later in onCleanUp.
     */
    private void prepareFilesForUpload(Map<String, ResponsePartialChildren> responsePojo) {

        for (Map.Entry<String, ResponsePartialChildren> entry : responsePojo.entrySet()) {
            String resName = entry.getKey();
            ResponsePartialChildren partialResult = entry.getValue();

            // created files need no further handling here
            if (partialResult.statusCode == 201 || partialResult.statusCode == 200) {

            } else if (partialResult.statusCode == 409) {
                Log.w(LOGTAG, "status: is conflicted:" + partialResult);
                // Stores the source URI, not the name, by looking up the response key in the
                // name-to-source map.
                mConflictedItems.add(mSourceToName.get(resName));

            } else {
                Log.w(LOGTAG, "status: is not created:" + partialResult);
                mFailedFiles.add(resName);
            }
        }
    }

    @Override
    protected void onCleanUp(Context context) {
        // A null result means no usable response, so none of the copies will be uploaded and all
        // are deleted.
        Map<String, ResponsePartialChildren> result = getResult();
        if (result == null) {
            deleteAllTmpFiles();
        } else {
            // Resources are built and paired with temp copies before failed copies are deleted;
            // cleanup needs the map entries still in place.
            Map<String, Resource> finalFileNameToResource = buildFinalKeyNames(result);
            generateUploadResources(finalFileNameToResource);
            deleteFailedTmpFiles();
        }
    }


    /**
     * Keeps only 200 and 201 entries. The resource id is derived from the Location header, and a
     * missing entity yields an empty upload URI.
     */
    private Map<String, Resource> buildFinalKeyNames(Map<String, ResponsePartialChildren> responsePojo) {
        Map<String, Resource> finalFileNameToResource = new LinkedHashMap<>();

        for (Map.Entry<String, ResponsePartialChildren> entry : responsePojo.entrySet()) {
            String resName = entry.getKey();
            ResponsePartialChildren partialResult = entry.getValue();
            String finalResourceId;
            if (partialResult.statusCode == 201 || partialResult.statusCode == 200) {
                finalResourceId = convertToResourceId(partialResult.headers.Location);
            } else {
                continue;
            }
            String uploadUri = partialResult.entity == null ? "" : partialResult.entity.uploadURI;
            finalFileNameToResource.put(resName, new Resource(finalResourceId, uploadUri, resName));
        }
        return finalFileNameToResource;
    }

    private void deleteAllTmpFiles() {
        for (File tmpFile : mTmpFileNameToFile.values()) {
            // The boolean result of File.delete is ignored, so a copy that cannot be removed is
            // skipped silently.
            tmpFile.delete();
        }
    }

    private void deleteFailedTmpFiles() {
        for (Map.Entry<String, UploadFile> tmpFile : mTmpFileNameToFile.entrySet()) {
            if (mFailedFiles.contains(tmpFile.getKey())) {
                tmpFile.getValue().delete();
            }
        }
    }

    private void generateUploadResources(Map<String, Resource> finalFiles) {
        // Clearing first means a second cleanup call does not add duplicate upload entries.
        mUploadResources.clear();
        for (Map.Entry<String, UploadFile> tmpFileNameToFile : mTmpFileNameToFile.entrySet()) {
            Resource resource = finalFiles.get(tmpFileNameToFile.getKey());
            UploadFile tmpFile = tmpFileNameToFile.getValue();

            // A temp name with no created resource, such as a failed or conflicted file, is only
            // logged and gets no upload entry.
            if (resource != null) {
                mUploadResources.add(new UploadResource(resource, tmpFile));
            } else {
                Log.e(LOGTAG, "No value for key in generateUploadResources()");
            }
        }
    }

    @Override
    public void onUploadSuccess(Context context) {
    }

    @Override
    public void onUploadFailed(Context context, String resourceNameFromRequest) {
    }

    @Override
    public void assertMultipartResponseIsCorrect(Map<String, ResponsePartialChildren> responseProbe) throws SmartDriveException {
    }

    /**
     * Empty until onCleanUp runs with a non-null result.
     */
    public List<UploadResource> getUploadResources() {
        return mUploadResources;
    }

    /**
     * Looks up the source URI by displayed name; returns null for unknown names or after a Parcel
     * restore.
     */
    public Uri getSourceByFileName(String fileName) {
        return mSourceToName.get(fileName);
    }

    public List<Uri> getConflictedFiles() {
        return mConflictedItems;
    }

    /**
     * Returns the live internal set of failed names.
     */
    public Collection<? extends String> getFailedItems() {
        return mFailedFiles;
    }

    @Override
    public String toString() {
        return "CreateFilesOperation{" +
                "mBuilder=" + mBuilder +
                ", mFailedFiles=" + mFailedFiles +
                ", mTmpFileNameToFile=" + mTmpFileNameToFile +
                ", mSourceUris=" + mSourceUris +
                ", mUploadResources=" + mUploadResources +
                ", mConflictedItems=" + mConflictedItems +
                ", mForceOverwrite=" + mForceOverwrite +
                ", mSourceToName=" + mSourceToName +
                '}';
    }
}
