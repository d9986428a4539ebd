/*
 * Sends a POST that creates one named container under a parent resource, then brings the local
 * content provider in line with the server's reply. The constructor stores the parent id, sets the
 * parent's container URI for sync notifications, and queues the container name in the builder.
 * After the response, syncLocalDB matches each optimistically written temp row with the response
 * entry of the same name. It deletes the temp row and, on 200 or 201, inserts the final container
 * row and a parent-child relation. All resulting operations are applied in one batch.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceType;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialInfoCompact;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialMultiResource;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Creates a new container below the given parent resource.
 */
public class CreateContainerOperation extends AbstractOptimisticOperation<ResponsePartialInfoCompact> {

    /**
     * Restores instances through the private Parcel constructor, which leaves all state to the
     * superclass.
     */
    public static final Parcelable.Creator<CreateContainerOperation> CREATOR = new Parcelable.Creator<CreateContainerOperation>() {
        @Override
        public CreateContainerOperation createFromParcel(Parcel in) {
            return new CreateContainerOperation(in);
        }

        @Override
        public CreateContainerOperation[] newArray(int size) {
            return new CreateContainerOperation[size];
        }
    };

    /**
     * @param parentResource    The URL-encoded resourceId of the parent resource
     * @param newContainerName  The displayed name for the new container
     * @param internalUserId    The user id
     */
    public CreateContainerOperation(String parentResource, String newContainerName, UserId internalUserId) {
        // Creating a container is a POST against the parent resource stored in resourceId.
        super(AbstractRestFSOperation.Method.POST, internalUserId);
        resourceId = parentResource;
        // appendEncodedPath keeps the already URL-encoded parent id as it is instead of encoding
        // it a second time.
        setNotificationOnSyncURI(Contract.getBaseResourceContainerUri(internalUserId).buildUpon()
                .appendEncodedPath(parentResource).build());
        builder().addContainer(newContainerName);
    }

    /**
     * Tells Jackson to read the body as a map from resource name to one partial result per created
     * resource.
     */
    @Override
    public JavaType getResponseType(TypeFactory factory) {
        return factory.constructMapType(Map.class, String.class, ResponsePartialInfoCompact.class);
    }

    /**
     * Nothing to prepare, because the constructor already put the container name into the builder.
     */
    @Override
    protected void onPrepare(Context context) throws PrepareOperationException {
    }

    @Override
    public void syncLocalDB(Context ctx, Map responsePojo) throws LocalDataSyncFailedException {
        // Every operation is built before any is applied, so a size mismatch throws before the
        // local database is touched.
        execute(ctx.getContentResolver(), syncTmpIdsWithResponse((Map<String, ResponsePartialMultiResource>) responsePojo));
    }

    @Override
    protected void onCleanUp(Context context) {
    }


    /**
     * The inherited optimistic results hold two entries per resource, for example 2 results for 1
     * container. A response with 1 entry but 4 stored results fails the check below.
     */
    private List<ContentProviderOperationWrapper> syncTmpIdsWithResponse(Map<String, ResponsePartialMultiResource> responsePojo) throws LocalDataSyncFailedException {
        int size = mOptimisticSyncResults.length;
        int expectedSize = responsePojo.size() * 2;
        if (size != expectedSize) {
            throw new LocalDataSyncFailedException("received result size does not match number of resources which were synced optimistically");
        }

        List<ContentProviderOperationWrapper> results = new LinkedList<>();
        int i = 0;
        // Names are walked in their optimistic order, so the n-th name pairs with result index 2n:
        // 0, 2, 4 and so on.
        for (String resName : mOptimisticResourceNames) {
            // we're only interested in the tmp containers, not the in-local-db siblings
            ContentProviderResult resultForNameFromOptimisticSync = mOptimisticSyncResults[i++ * 2];// equals to mOptimisticSyncResults[i * 2] then i++

            ResponsePartialMultiResource partialResult = responsePojo.get(resName);
            // Uri is URL-encoded
            final String newUri = partialResult.headers.Location;

            // A failed create only removes the temp row, so the container vanishes locally;
            // continue skips the final row and the relation.
            if (partialResult.statusCode != 201 && partialResult.statusCode != 200) {
                Log.w(LOGTAG, "status is not created. Will purge temp entry:" + partialResult);
                results.add(buildDeleteTempResourceOperation(resultForNameFromOptimisticSync.uri));
                continue;
            }

            // delete tmp entry
            results.add(buildDeleteTempResourceOperation(resultForNameFromOptimisticSync.uri));
            // add final resource entry
            results.add(buildFinalContainerResource(newUri, resName));
            // create relation
            results.add(buildInsertFinalChildResource(resourceId, newUri));
        }

        return results;
    }

    /**
     * Builds an insert for a CONTAINER row carrying the server's URL-encoded URI and the name used
     * as the response key. The first argument is only a readable label for the wrapped operation.
     */
    private ContentProviderOperationWrapper buildFinalContainerResource(String uriFromServer, String nameFromServer) {
        return new ContentProviderOperationWrapper("INSERT resource " + uriFromServer + " (a resource on server)", ContentProviderOperation.newInsert(Contract.getBaseResourceUri(internalUserId).buildUpon().appendEncodedPath("resourceTemp").build())
                .withValue("resourceURI", uriFromServer)
                .withValue("resourceType", ResourceType.CONTAINER.getValue())
                .withValue("name", nameFromServer)
                .build());
    }

    /**
     * Used only by CREATOR; the superclass reads the shared state back.
     */
    private CreateContainerOperation(Parcel in) {
        super(in);
    }
}
