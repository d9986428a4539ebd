/*
 * Replaces the content of an existing file resource with a local source in two phases. onPrepare
 * copies the source into internal storage as mUploadFile, and the POST returns metadata whose
 * upload URI onCleanUp keeps. syncLocalDB does nothing, because the database and offline cache
 * change only once the upload callback reports success. On success the resource row gets the new
 * name, size and time, cached copies are dropped, and the temporary copy either replaces the
 * offline file or is deleted. On failure, or when the POST gave no result, the temporary copy is
 * deleted.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceType;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseMetaInfo;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.EmptyBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ResourceListBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.util.Source;
import com.meltarix.portal.android.lib.smartdrive.request.util.UploadCallback;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;
import com.meltarix.portal.android.lib.smartdrive.utils.FileImportHelper;
import com.meltarix.portal.android.lib.smartdrive.utils.UploadFile;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class UpdateFileOperation extends AbstractResourceOperation<ResponseMetaInfo> implements UploadCallback {
    public static final Parcelable.Creator<UpdateFileOperation> CREATOR = new Parcelable.Creator<UpdateFileOperation>() {

        @Override
        public UpdateFileOperation createFromParcel(Parcel in) {
            return new UpdateFileOperation(in);
        }

        @Override
        public UpdateFileOperation[] newArray(int size) {
            return new UpdateFileOperation[size];
        }
    };
    public static final String PATH = "__RESID__";
    private final Source mSource;
    EmptyBodyBuilder mBuilder;
    UploadFile mUploadFile;
    private String mUploadUri;

    protected UpdateFileOperation(Parcel in) {
        super(in);
        // These reads must match the order in writeToParcel after the base state: source, upload
        // URI, then the serialized upload file.
        mSource = in.readParcelable(Source.class.getClassLoader());
        mUploadUri = in.readString();
        mUploadFile = (UploadFile) in.readSerializable();
    }

    public UpdateFileOperation(String parentResource, Source source, UserId internalUserId) {
        super(PATH, Method.POST, null, internalUserId);

        // The request targets the file being replaced, taken from the source, while parentResource
        // only shapes the URI passed to setNotificationOnSyncURI.
        this.resourceId = source.getResKey();

        setNotificationOnSyncURI(Contract.getBaseResourceContainerUri(internalUserId)
                .buildUpon()
                .appendEncodedPath(parentResource)
                .build());

        this.mSource = source;
    }

    @Override
    public void convertURLsToInternalKeys(ResponseMetaInfo responseWithRelativePaths) {
        // nothing to convert
    }

    @Override
    public EmptyBodyBuilder builder() {
        // The builder is created lazily, so writeBuilder always writes a non-null builder even if
        // builder() was never called.
        if (mBuilder == null) {
            mBuilder = new EmptyBodyBuilder();
        }

        return mBuilder;
    }

    @Override
    protected void readBuilder(Parcel in) {
        mBuilder = in.readParcelable(ResourceListBuilder.class.getClassLoader());
    }

    @Override
    protected void writeBuilder(Parcel out) {
        out.writeParcelable(builder(), 0);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(mSource, flags);
        out.writeString(mUploadUri);
        out.writeSerializable(mUploadFile);
    }

    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
        try {
            // An IOException from the copy is rethrown as PrepareOperationException with its
            // cause, and mUploadFile then keeps its earlier value.
            copyToInternalStorage(context);
        } catch (IOException e) {
            throw new PrepareOperationException("Could not copy files to internal storage", e);
        }
    }

    @Override
    protected void onCleanUp(Context context) {
        ResponseMetaInfo result = getResult();
        // No result means the POST did not succeed, so the temporary copy is removed. Otherwise
        // the upload URI is saved for the upload step that follows.
        if (result == null) {
            rollbackSync(context);
        } else {
            mUploadUri = result.uploadURI;
        }
    }

    @Override
    public JavaType getResponseType(TypeFactory factory) {
        return factory.constructType(ResponseMetaInfo.class);
    }

    @Override
    public void syncLocalDB(Context ctx, ResponseMetaInfo responsePojo) throws LocalDataSyncFailedException {
        // do nothing - we don't sync anything at this point because we have to wait for the upload to finish
    }

    /**
     * The name, type and URI are always set. Modification time and size are added only when the
     * temporary copy exists, so otherwise the existing values in the row are kept.
     */
    private ContentProviderOperationWrapper buildUpdateOperation(String resId, String fileName) {
        ContentValues values = new ContentValues();
        values.put("resourceURI", resId);
        values.put("resourceType", ResourceType.FILE.getValue());
        values.put("name", fileName);

        if (mUploadFile != null && mUploadFile.exists()) {
            values.put("modificationMillis", mUploadFile.lastModified());
            values.put("size", mUploadFile.length());
        }

        return new ContentProviderOperationWrapper("Update resource " + resId + " (a resource on server)",
                /* A create operation already exists in the DB we now need to update the values of
                that entry. */
                ContentProviderOperation.newUpdate(Contract.getBaseResourceUri(internalUserId).buildUpon()
                            .appendEncodedPath(resId)
                            .build())
                .withValues(values)
                .build());
    }

    public void copyToInternalStorage(Context ctx) throws IOException {
        // Only the temporary copy is later renamed or deleted; the file at the source URL is not
        // touched.
        mUploadFile = FileImportHelper.copyToInternalStorage(ctx, internalUserId, mSource.getUrl());
    }

    void deleteTmpFile() {
        // we clean up the copy that are saved in our cache, the original file is left untouched.
        mUploadFile.delete();
    }

    @Override
    public void rollbackSync(Context ctx) {
        deleteTmpFile();
    }

    public UploadFile getTmpFile() {
        return mUploadFile;
    }

    public String getUploadUri() {
        return mUploadUri;
    }

    @Override
    public void onUploadSuccess(Context context) {
        try {
            // The file name is taken from the last segment of the source URL path, for example
            // ".../docs/report.pdf" gives "report.pdf".
            execute(context.getContentResolver(),
                buildUpdateOperation(mSource.getResKey(), FilenameUtils.getName(mSource.getUrl().getPath())));

            // The extension comes from the displayed name of the temporary copy, not from the
            // source URL, and it selects both the offline file and the cached files.
            String fileExtension = FilenameUtils.getExtension(mUploadFile.getDisplayedName());
            File finalFile = FileUtils.getOfflineFile(context, internalUserId, mSource.getResKey(), fileExtension, false);

            // delete the cached file for that file, if available
            FileUtils.deleteCachedFiles(context, internalUserId, mSource.getResKey(), fileExtension);

            // The temporary copy moves into the offline location only when an offline file was
            // already there and could be deleted. If not, the copy is deleted and the offline file
            // comes back from a later download.
            if (finalFile.exists() && finalFile.delete()) {
                // rename uploadFile from our cache dir to the final file in the cache dir.
                mUploadFile.renameTo(finalFile);
            } else {
                /*
                Delete the upload file, we will copy the new edited file again once it's downloaded
                to the device
                */
                mUploadFile.delete();
            }
        } catch (LocalDataSyncFailedException e) {
            // Logged with its cause. When the DB update throws, the cache and offline-file handling
            // below it is skipped and the temporary copy is removed.
            Log.e(LOGTAG, "Error while updating database with new file", e);
            rollbackSync(context);
        }
    }

    @Override
    public void onUploadFailed(Context context, String resKey) {
        // A failed upload only removes the temporary copy; the database row is not changed.
        rollbackSync(context);
    }

    public String getTmpFileName() {
        return mUploadFile.getDisplayedName();
    }
}
