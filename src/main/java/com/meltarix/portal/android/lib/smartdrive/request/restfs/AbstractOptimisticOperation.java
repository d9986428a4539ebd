/*
 * Makes a children-creating operation appear in the local database before the server answers, and
 * undoes those rows if handling the response fails. optimisticSyncLocalDB first checks the
 * requested names against each other and against existing entries. It then inserts, for each
 * requested resource, one temporary resource row and one parent-child link, and keeps the provider
 * results. onResponse delegates to the superclass; if that throws a sync or server failure, it
 * deletes the rows recorded in those results and rethrows. The results, the names, the done-flag
 * and the builder are all written to the Parcel, so this state survives when the operation is
 * passed between components.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceParameter;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialMultiResource;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.ResourceParameterBuilder;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;
import com.meltarix.portal.android.lib.smartdrive.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Super class for all operations that can provide optimistic updating of the
 * local db and also require to add new resources in DB!
 * Use for CRUD operations or operations affecting a resources children.
 *
 */
public abstract class AbstractOptimisticOperation<PR extends ResponsePartialMultiResource>
    extends AbstractChildrenOperation<PR> {

    /**
     * The names of the resources that have been added locally by the optimistic sync
     */
    protected Set<String> mOptimisticResourceNames;
    /**
     * The resources that have been manipulated at the beginning
     */
    protected ContentProviderResult[] mOptimisticSyncResults;

    /**
     * did perform an optimistic sync?
     */
    private boolean mPerformedOptimisticSync;

    /**
     * Created lazily by builder(). It is the only source of the requested resources for both the
     * conflict check and the optimistic rows, and it travels through writeBuilder and readBuilder.
     */
    private ResourceParameterBuilder mBuilder;

    public AbstractOptimisticOperation(final Method requestMethod, final UserId internalUserId) {
        super(requestMethod, internalUserId);
        // Ensures operations created in code have a set, since optimisticSync adds to it without a
        // null check.
        if (mOptimisticResourceNames == null) {
            mOptimisticResourceNames = new HashSet<String>();
        }
    }

    protected AbstractOptimisticOperation(final Parcel in) {
        super(in);
    }

    @Override
    public ResourceParameterBuilder builder() {
        if (mBuilder == null) {
            mBuilder = new ResourceParameterBuilder();
        }
        return mBuilder;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order must match readFromParcel exactly: results, then names, then the flag,
        // then the superclass state.
        out.writeTypedArray(mOptimisticSyncResults, flags);

        // Parcel writes string lists, so the set is copied into a list. Order is lost, which does
        // not matter because the names are read back into a set.
        out.writeStringList(new ArrayList<>(mOptimisticResourceNames));
        out.writeInt((mPerformedOptimisticSync ? 1 : 0));
        super.writeToParcel(out, flags);
    }

    @Override
    public void readFromParcel(final Parcel in) {

        // If a null array was written, createTypedArray returns null, and rollbackOptimisticSync
        // handles that by skipping the deletes.
        mOptimisticSyncResults = in.createTypedArray(ContentProviderResult.CREATOR);

        final List<String> tmpOptimisticResourceNames = new ArrayList<String>();
        in.readStringList(tmpOptimisticResourceNames);
        mOptimisticResourceNames = new HashSet<String>();
        mOptimisticResourceNames.addAll(tmpOptimisticResourceNames);

        // Restoring the flag keeps a re-created operation from running the optimistic inserts a
        // second time.
        mPerformedOptimisticSync = in.readInt() == 1;
        super.readFromParcel(in);
    }

    @Override
    protected void readBuilder(final Parcel in) {
        // Yields null if no builder was written, in which case builder() creates a new empty one
        // on first use.
        mBuilder = (ResourceParameterBuilder) in.readParcelable(
            ResourceParameterBuilder.class.getClassLoader());
    }

    @Override
    protected void writeBuilder(final Parcel out) {
        out.writeParcelable(mBuilder, 0);
    }

    /**
     * Counts the same way as AbstractChildrenOperation, but builder() here returns the lazily
     * created ResourceParameterBuilder, so the expected part count comes from it.
     */
    @Override
    public int countMultipartErrors(final Map<String, PR> responsePojo) {
        int i;
        if (getRequestStatusLine().getStatusCode() == 200) {
            i = 0;
        } else {
            int successfulParts = countStatus(200, responsePojo);
            successfulParts += countStatus(201, responsePojo);
            i = builder().getExpectedResultPartsCount() - successfulParts;
        }
        return i;
    }

    /**
     * Assert that none of the requested resources matches with any resource on the current level!
     *
     * @throws NameConflictException in case of potential conflict
     */
    public void assertNoNameConflicts(final Context ctx) throws NameConflictException {
        // Holds the normalized names seen so far. It is also the set passed to the database query,
        // so each query covers every name checked up to that point.
        final Set<String> namesInRequest = new HashSet<String>();

        final Set<ResourceParameter> resourceParams = builder().getResources();

        for (final ResourceParameter res : resourceParams) {
            // check if the same name does multiple times occur in param-Objects
            if (!namesInRequest.add(ResourceHelper.normalizeFileName(res.name))) {
                throw new NameConflictException("Resource has name conflict: " + res.name + " occurs more than once in parameters");
            }

            // now check if name was present in DB before!
            final Map<String, String> result = ResourceHelper.getConflictedItems(
                ctx.getContentResolver(), resourceId, namesInRequest, internalUserId);

            // The query runs once per resource with the growing set, so the first resource whose
            // name, or any earlier name, already exists under resourceId stops the loop.
            if (!result.isEmpty()) {
                throw new NameConflictException("Name is already present in DB");
            }
        }
    }
    /**
     * Builds an assert query that makes the batch fail unless no row under the given parent has a
     * normalized name matching path. Because the query uses LIKE, % and _ in path act as
     * wildcards.
     */
    private ContentProviderOperationWrapper buildNoNameConflictQuery(final String parentContainer,
        final String path) {
        return new ContentProviderOperationWrapper(
            "Assert query name not present: " + path + " in ",
            ContentProviderOperation.newAssertQuery(
                Contract.getBaseResourceContainerUri(internalUserId).buildUpon()
                    .appendEncodedPath(resourceId).build())
                .withSelection("name_normalized LIKE ? AND parent_id = ?", new String[] {path, parentContainer})
                .withExpectedCount(0)
                .build()
        );
    }

    // rolls back the optimistic sync if handling the response fails
    @Override
    public final void onResponse(final Context ctx, final HttpResponse response)
        throws LocalDataSyncFailedException, SmartDriveException {
        // Only these two exception types trigger the rollback; any other exception passes through
        // and leaves the optimistic rows in place.
        try {
            super.onResponse(ctx, response);
        } catch (SmartDriveException | LocalDataSyncFailedException e) {
            rollbackOptimisticSync(ctx);
            // The original exception is rethrown after the local cleanup, so the caller still sees
            // the real failure.
            throw e;
        }
    }

    public void optimisticSyncLocalDB(final Context ctx) throws LocalDataSyncFailedException {
        // Guards against a second call, which only logs a warning, so the temporary rows are never
        // inserted twice.
        if (mPerformedOptimisticSync == false) {

            // check if the chosen name is already present in DB:
            assertNoNameConflicts(ctx);

            // read from the requested resources in builder:
            final Set<ResourceParameter> resourcesForOptimisticSync =
                    builder().getResources();

            // The list alternates between a temporary-resource insert and its link under
            // resourceId, one pair per requested resource.
            final List<ContentProviderOperationWrapper> tmpOptimistic = optimisticSync(
                resourcesForOptimisticSync);
            // The provider results hold the URIs of the inserted rows, and rollbackOptimisticSync
            // later deletes rows based on them.
            mOptimisticSyncResults = execute(ctx.getContentResolver(), tmpOptimistic);

            Log.d(LOGTAG, " did optimistic sync");
            // The flag is set only after execute succeeds, so if the batch throws, a later call
            // tries again.
            mPerformedOptimisticSync = true;

            notifyParent(ctx);
        } else {
            Log.w(LOGTAG, "optimisticSyncLocalDB() was already called. Will ignore!");
        }
    }

    /**
     * Perform optimistic updating without server-reference in db
     */
    protected List<ContentProviderOperationWrapper> optimisticSync(
            final Set<ResourceParameter> containerResourcesToCreate)
            {

        final List<ContentProviderOperationWrapper> result = new ArrayList<ContentProviderOperationWrapper>();
        // The set's iteration order decides the insertion order, but each resource's two
        // operations always stay next to each other.
        for (final ResourceParameter res : containerResourcesToCreate) {
            result.add(buildCreateTmpResource(res));
            // Stores the raw name, not the normalized form used by the conflict check.
            mOptimisticResourceNames.add(res.name);
            result.add(buildInsertTmpChildResource(resourceId, res));
        }
        return result;
    }

    /**
     * Cleanup complete optimistic sync
     */
    protected void rollbackOptimisticSync(final Context ctx) {
        final List<ContentProviderOperationWrapper> ops = new LinkedList<ContentProviderOperationWrapper>();
        // Without stored results, nothing is queued, and an empty batch is executed before the
        // parent is notified.
        if (mOptimisticSyncResults != null) {

            for (final ContentProviderResult optimisticResult : mOptimisticSyncResults) {
                final Uri tempUri = optimisticResult.uri;
                // Results that have no URI are skipped, because a delete needs the last path
                // segment of the URI.
                if (tempUri != null) {
                    ops.add(buildDeleteTempResourceOperation(tempUri));
                }
            }
        }

        try {
            // A failure here is only logged, so the exception that propagates from onResponse is
            // the one that caused the rollback.
            execute(ctx.getContentResolver(), ops);
            notifyParent(ctx);
        } catch (LocalDataSyncFailedException e) {
            Log.e(LOGTAG, "Error rolling back optimistic sync", e);
        }
    }

    /**
     * Creates temporary create operation on resource for optimistic sync
     */
    protected ContentProviderOperationWrapper buildCreateTmpResource(final ResourceParameter res) {
        // Gives the same id that buildInsertTmpChildResource computes for this parameter, which
        // ties the resource row to its link row.
        final String tmpResource = getTempResourceId(res);

        return new ContentProviderOperationWrapper (
            "INSERT resource " + tmpResource + " (a tmp resource)",
            ContentProviderOperation.newInsert(Contract.getBaseResourceUri(internalUserId).buildUpon()
                .appendEncodedPath("resourceTemp").build())
            .withValue("resourceURI", tmpResource)
            .withValue("resourceType", res.resourceType.getValue())
            .withValue("name", res.name)
            .build()
        );
    }

    /**
     * Build operation which will insert a temporary resource as child of parent
     *
     * @param parentRes parent resource
     * @param res see create folder
     * @return {@link ContentProviderOperation} to insert a temporary resource as child
     */
    protected ContentProviderOperationWrapper buildInsertTmpChildResource(
            final String parentRes,
            final ResourceParameter res) {

        final String tmpResource = getTempResourceId(res);

        return new ContentProviderOperationWrapper("INSERT tmp child " + resourceId + " -> " + tmpResource,
                ContentProviderOperation.newInsert(Contract.getBaseResourceContainerUri(internalUserId))
                        .withValue("parent_id", parentRes)
                        .withValue("child_id", tmpResource)
                    .build());
    }

    protected ContentProviderOperationWrapper buildDeleteTempResourceOperation(final Uri tempUri) {
        // Rebuilds the stored resourceURI from the returned URI. For example, if the provider
        // returned a URI ending in temp_42, this selects resourceTemp/temp_42.
        final String resource = "resourceTemp/" + tempUri.getLastPathSegment();

        return new ContentProviderOperationWrapper("DELETE " + tempUri + " (resource=" + resource + ")",
                ContentProviderOperation.newDelete(Contract.getBaseResourceUri(internalUserId))
                .withSelection("resourceURI = ? ",
                    new String[]{resource})
            .build(), 1, 1);
    }

    /**
     * Works like buildInsertTmpChildResource, but takes the child id directly instead of deriving
     * a temporary one from a parameter.
     */
    protected ContentProviderOperationWrapper buildInsertFinalChildResource(final String parentRes,
        final String childRes) {

        return new ContentProviderOperationWrapper(
            "INSERT final child " + parentRes + " -> " + childRes,
            ContentProviderOperation.newInsert(Contract.getBaseResourceContainerUri(internalUserId))
                .withValue("parent_id",
                parentRes).withValue("child_id",
                childRes).build());
    }

    @Override
    public void rollbackSync(final Context ctx) {
        // The general rollback hook runs the optimistic cleanup, so it also deletes the temporary
        // rows.
        rollbackOptimisticSync(ctx);
    }

    @Override
    public String getTempResourceId(final ResourceParameter res) {
        // Uses the same format as the superclass, "resourceTemp/temp_" plus the hash code. That
        // format is the prefix buildDeleteTempResourceOperation relies on when it rebuilds ids to
        // delete.
        return "resourceTemp/temp_" + res.hashCode();
    }
}
