/*
 * Android client for the RestFS storage API that turns each call into an operation object and
 * hands it to the SmartDriveCommunicator for execution. Container listings are read through a
 * CursorLoader on a per-user content URI. Container syncs and container creation are queued on one
 * background thread and report completion as OperationFinishedEvent on the default EventBus.
 * Resource sync and upload run synchronously on the caller's thread. An upload first asks the
 * server for an upload URI, retrying once with overwrite on a name conflict, then sends the file
 * content to that URI. The user id and context always come from the communicator.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.event.OperationFinishedEvent;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractOptimisticOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractRestFSOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.CreateContainerOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.CreateFilesFromExternalUrisOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.GetResourceOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.ListOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.UploadByUriOperation;
import com.meltarix.portal.android.lib.smartdrive.utils.UploadFile;
import com.meltarix.portal.android.lib.smartdrive.utils.WinNameValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class SlimRestFSClientImpl implements RestFSClient {

    private static final String LOGTAG = SlimRestFSClientImpl.class.getSimpleName();

    /**
     * Provides the context, the internal user id and the request execution for the operations
     * built here.
     */
    private final SmartDriveCommunicator mSmartDriveCommunicator;

    /**
     * Created by the first dispatch and never reset; after shutdown() the same stopped executor
     * stays here.
     */
    private ExecutorService mExecutor;

    public SlimRestFSClientImpl(final SmartDriveCommunicator smartDriveCommunicator) {
        mSmartDriveCommunicator = smartDriveCommunicator;
    }

    @Override
    public Loader<Cursor> loadContainer(final String resourceKey) {
        // Queries the same URI that requestContainerSync passes to its ListOperation.
        Uri loaderUri = getContainerContentUri(resourceKey);
        // No projection, selection or arguments, so every column of every row under the container
        // URI is loaded, sorted by getCurrentSortOrder().
        return new CursorLoader(mSmartDriveCommunicator.getContext(), loaderUri, null, null, null, getCurrentSortOrder());
    }


    @Override
    public Uri getContainerContentUri(final String resourceKey) {

        // Base URIs are initialised from the context on every call, before the per-user lookup.
        Contract.initBaseUris(mSmartDriveCommunicator.getContext());

        // appendEncodedPath adds the key without escaping, so the key must already be URI-safe.
        // For example, key abc gives the user's base URI followed by /container/abc.
        return Contract.getURI(getInternalUserId())
                .buildUpon()
                .appendEncodedPath("container")
                .appendEncodedPath(resourceKey)
                .build();
    }

    @Override
    public void requestContainerSync(final String resourceContainerKey, final String eTag) throws SmartDriveException {

        // The eTag travels with the listing request to the server.
        ListOperation ls = new ListOperation(resourceContainerKey, eTag, getInternalUserId());
        ls.setNotificationOnSyncURI(getContainerContentUri(resourceContainerKey));
        // Returns at once; the result arrives later as an OperationFinishedEvent.
        dispatch(ls);

    }

    /**
     * Operations run one at a time in submission order. Each posts OperationFinishedEvent on the
     * default EventBus: a success, or on a SmartDriveException a failure carrying it.
     */
    private void dispatch(final AbstractRestFSOperation operation) {

        // Lazy creation means a client that never dispatches never starts a thread.
        if (null == mExecutor) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        // After shutdown() the operation is dropped without running, and no event is posted.
        if (!mExecutor.isShutdown()) {

            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Optimistic operations take their own request path on the communicator;
                        // all others go through performOperation.
                        if (operation instanceof AbstractOptimisticOperation) {
                            mSmartDriveCommunicator.performOptimisticOperationRequest((AbstractOptimisticOperation) operation);
                        } else {
                            mSmartDriveCommunicator.performOperation(operation);
                        }
                        EventBus.getDefault().post(OperationFinishedEvent.createSuccess(operation));
                    } catch (SmartDriveException e) {
                        Log.e(LOGTAG, e.getMessage(), e);
                        EventBus.getDefault().post(OperationFinishedEvent.createFail(operation, e));
                    }
                }
            });
        }
    }


    @Override
    public void requestResourceSync(final String resourceContainerKey, final String resourceKey) {
    }

    @Override
    public ResponseInfo performResourceSync(final String resourceContainerKey, final String resourceKey) throws SmartDriveException {

        // Unlike the request* methods, this blocks the calling thread until the request completes.
        GetResourceOperation request = new GetResourceOperation(resourceContainerKey, resourceKey, getInternalUserId());
        request.setNotificationOnSyncURI(getContainerContentUri(resourceContainerKey));
        mSmartDriveCommunicator.performOperation(request);

        // The result is read from the operation after performOperation has returned normally.
        return request.getResult();
    }


    @Override
    public ResponseInfo performContainerSync(final String resKey, final String eTag) throws SmartDriveException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void performContainerSync(final String resKey, final String eTag, final int depth) throws SmartDriveException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void performContainerSync(final Cursor cursor, final int depth) throws SmartDriveException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void requestMoveToTrash(final String sourceContainerKey, final String[] sourceKeys) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void requestEmptyTrash() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void requestDeleteFromTrash(final String resourceKey, final String parentContainerResourceKey) {
        throw new UnsupportedOperationException("not implemented yet");
    }


    @Override
    public void requestDeleteLocalFiles(final Set<String> resourceKeys, final String parentContainerResourceKey) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void requestRename(final String resourceKey, final String parentContainerResourceKey, final String theNewName) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void requestCreateContainer(final String resourceParentContainerKey, final String containerName) {
        // Runs asynchronously through dispatch, so completion or failure is reported only as an
        // OperationFinishedEvent.
        CreateContainerOperation op = new CreateContainerOperation(resourceParentContainerKey, containerName, getInternalUserId());
        dispatch(op);
    }

    @Override
    public void requestCopy(String[] resourceKeys, final String targetResKey) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void requestMove(final String sourceParentContainer, final String[] relativeSources, final String target) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public Userinfo.Aliases getAliases() {
       // Uses the static SmartDriveCommunicator.getAliases(), so the result does not depend on the
       // instance passed to this client.
       return SmartDriveCommunicator.getAliases();
    }

    @Override
    public SmartDriveCommunicator getSmartDriveCommunicator() {
        return mSmartDriveCommunicator;
    }

    @Override
    public ResponseSingleShare performCreateShare(final String resKey, final String name) throws SmartDriveException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void performUploadByUri(final String resourceContainerKey, final Uri fileUri, final String fileName) throws SmartDriveException {

        // The name is checked before any request is made, so an invalid name costs no network
        // call.
        if (!WinNameValidator.isValid(fileName)) {
            throw new SmartDriveException(SmartDriveException.ErrorType.NAME_NOT_VALID, "'" + fileName + "' is not a valid filename");
        }

        // The first attempt never overwrites; requestUpload switches to overwrite itself on a
        // conflict.
        Uri requestUri = requestUpload(resourceContainerKey, fileName, false);
        UploadByUriOperation uploadByUriOperation = new UploadByUriOperation(requestUri, fileUri, getInternalUserId());
        mSmartDriveCommunicator.performOperation(uploadByUriOperation);

    }

    /**
     * Asks the server to create one file entry and returns its upload URI. It calls itself at most
     * once: the first call uses overwrite false, and only a conflict triggers the second call with
     * overwrite true.
     */
    private Uri requestUpload(final String resourceContainerKey, final String fileName, final boolean overwrite) throws SmartDriveException {
        HashMap<String, Uri> mNameToUploadUri;

        CreateFilesFromExternalUrisOperation createFilesOperation =
                new CreateFilesFromExternalUrisOperation(resourceContainerKey, new ArrayList<>(Arrays.asList(fileName)), overwrite, getInternalUserId());
        mSmartDriveCommunicator.performOperation(createFilesOperation);

        Uri uri;
        mNameToUploadUri = createFilesOperation.getUploadUris();
        // Exactly one upload URI means success, and that single entry is returned whatever its
        // key.
        if (mNameToUploadUri.size() == 1) {
            uri = mNameToUploadUri.values().iterator().next();
        } else if (!createFilesOperation.getConflictedFiles().isEmpty()) {
            // A conflict on the overwrite attempt ends the retry chain, so the recursion can be at
            // most two levels deep.
            if (overwrite) {
                throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONFLICT);
            }

            // name conflict: retry once with overwrite enabled
            uri = requestUpload(resourceContainerKey, fileName, true);
        } else {
            // Reached when no upload URI and no conflict come back, or when more than one URI
            // comes back.
            throw new SmartDriveException(SmartDriveException.ErrorType.UNKNOWN);
        }
        return uri;
    }

    @Override
    public Uri performRefreshUploadUriForFile(final String parentResource, final UploadFile uploadFile) throws SmartDriveException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public Uri performRefreshUploadUriForResourceId(final String resourceId) throws SmartDriveException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public UserId getInternalUserId() {
        return mSmartDriveCommunicator.getInternalUserId();
    }


    @Override
    public String getCurrentSortOrder() {
        // SQL ORDER BY clause. Rows are ordered by resourceType, then case-insensitively by name
        // using the device locale's collation.
        return "resourceType ASC, UPPER(name) COLLATE LOCALIZED ASC";
    }

    public void shutdown() {
        if (mExecutor != null) {
            // shutdownNow interrupts the running operation and discards queued ones, so those
            // discarded operations never post an event.
            mExecutor.shutdownNow();
        }
    }
}
