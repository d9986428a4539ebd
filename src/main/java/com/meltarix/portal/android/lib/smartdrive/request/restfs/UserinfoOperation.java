/*
 * Fetches the user's info with a GET to userinfo, optionally sending an ETag, and mirrors the
 * reply into the local content provider. syncLocalDB passes four parts of the Userinfo reply to
 * overloaded sync methods in this order: account, aliases, limits and quotas. Account and limits
 * are each one set of values, updated in place when their table already has content and inserted
 * otherwise. Aliases and quotas go as batches with one row per key. If an update batch falls
 * short, the table is emptied and the sync runs again; a shortfall in insert mode throws.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.QuotaDefinition;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.business.Userinfo;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.AbstractBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.EmptyBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;

import java.util.ArrayList;

public class UserinfoOperation extends AbstractRestFSOperation<Userinfo> {
    public static final String PATH = "userinfo";

    /**
     * Constructor, creates new UserInfo opertaion
     *
     * @param eTag ETag for this operation. NULL is allowed.
     * @param internalUserId ID of FileInfo's user.
     */
    public UserinfoOperation(final String eTag, final UserId internalUserId) {
        super(PATH, Method.GET, eTag, internalUserId);
    }

    /**
     * Constructor, creates GET UserInfo operation
     *
     * @param internalUserId ID of FileInfo's user
     */
    public UserinfoOperation(final UserId internalUserId) {
        this(Method.GET, internalUserId);
    }

    /**
     * Constructor, creates UserInfo operation with given type
     *
     * @param method Method type to create user info operation
     * @param internalUserId ID of info's user.
     */
    protected UserinfoOperation(final Method method, final UserId internalUserId) {
        // Lets subclasses choose another HTTP method; no ETag is sent through this constructor.
        super(PATH, method, null, internalUserId);
    }

    @Override
    public JavaType getResponseType(final TypeFactory typeFactory) {
        return typeFactory.constructType(Userinfo.class);
    }

    @Override
    public AbstractBodyBuilder builder() {
        // Returns a new empty builder on each call because there is no body state to keep. For the
        // same reason, readBuilder and writeBuilder read and write nothing.
        return new EmptyBodyBuilder();
    }

    @Override
    protected void readBuilder(final Parcel in) {
        //do nothing
    }

    @Override
    protected void writeBuilder(final Parcel out) {
        //do nothing
    }

    @Override
    public void convertURLsToInternalKeys(final Userinfo responseWithRelativePaths) {
        //do nothing
    }

    @Override
    protected void onPrepare(final Context context) throws PrepareOperationException {
        //do nothing
    }

    @Override
    public void syncLocalDB(final Context context, final Userinfo responseInfo) throws LocalDataSyncFailedException {
        // Runs before any of the Contract URI lookups made by the sync methods below.
        Contract.initBaseUris(context);
        ContentResolver resolver = context.getContentResolver();

        // Sections are synced one after another, so a LocalDataSyncFailedException from one stops
        // those after it. The counts returned by the alias and quota syncs are not used here.
        sync(resolver, responseInfo.getAccount());
        sync(resolver, responseInfo.getAliases());
        sync(resolver, responseInfo.getLimits());
        sync(resolver, responseInfo.getQuotas());
    }

    @Override
    protected void onCleanUp(final Context context) {
        //do nothing
    }

    private void sync(final ContentResolver resolver, final Userinfo.Account account) throws LocalDataSyncFailedException {
        // The mode is decided once per call by whether the account URI for this user already has
        // content. The update that follows passes no selection.
        final boolean updateMode = hasContent(resolver, Contract.getBaseAccountUri(internalUserId));

        final ContentValues values = getOrm().toContentValues(account);
        try {
            if (updateMode) {
                resolver.update(Contract.getBaseAccountUri(internalUserId), values, null, null);
            } else {
                resolver.insert(Contract.getBaseAccountUri(internalUserId), values);
            }
        } catch (Exception e) {
            throw new LocalDataSyncFailedException("Error syncing Account", e);
        }
    }

    private int sync(final ContentResolver resolver, final Userinfo.Quotas quotas) throws LocalDataSyncFailedException {
        final boolean updateMode = hasContent(resolver, Contract.getBaseQuotaUri(internalUserId));
        // One operation is built per QUOTA_TYPES constant, so full success means the success count
        // equals the number of quota types.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>(Contract.QUOTA_TYPES.values().length);
        for (Contract.QUOTA_TYPES quotaType : Contract.QUOTA_TYPES.values()) {
            operations.add(buildOperation(quotaType.getName(), quotas.get(quotaType), updateMode));
        }

        ContentProviderResult[] updateQuotasResult = null;
        try {
            // Both caught exceptions are only logged; the shortfall check further down decides
            // whether to retry or throw.
            updateQuotasResult = resolver.applyBatch(Contract.providerAuthority, operations);
        } catch (OperationApplicationException e) {
            Log.e(LOGTAG, "Error during Transaction of " + (updateMode ? "updating" : "inserting") + " aliases. Will rollback transaction", e);
        } catch (RemoteException re) {
            Log.e(LOGTAG, "Unexpected Error during Transaction of " + (updateMode ? "updating" : "inserting") + " aliases. Will rollback transaction", re);
        }

        int successfulOperations = 0;
        // a failed batch leaves no results and counts as no successful operation
        if (updateQuotasResult != null) {
            for (ContentProviderResult operationResult : updateQuotasResult) {
                // Update success is judged by the affected-row count and insert success by a
                // returned row URI. For example, with three quota types where one update touches
                // no row, the count ends at 2.
                if (updateMode) {
                    if (operationResult.count < 1) {
                        Log.w(LOGTAG, "Quotas UserInfo updating failed: " + operationResult);
                    } else {
                        successfulOperations++;
                    }
                } else {
                    if (operationResult.uri == null) {
                        Log.w(LOGTAG, "Inserting Quotas UserInfo failed: " + operationResult);
                    } else {
                        successfulOperations++;
                    }
                }
            }
        }

        // With the count of 2 against 3 operations, update mode deletes every quota row for the
        // user and calls sync again. That call checks hasContent again and picks its mode afresh,
        // while this call still returns its own count. In insert mode there is no second attempt,
        // and any shortfall throws.
        if (successfulOperations < operations.size()) {
            if (updateMode) {
                // Try as insert mode
                Log.w(LOGTAG, "Update sync of aliases failed. Will drop table and try update sync");
                resolver.delete(Contract.getBaseQuotaUri(internalUserId), null, null);
                sync(resolver, quotas);
            } else {
                throw new LocalDataSyncFailedException("Syncing with insert mode failed. No fallback strategy implemented");
            }
        }

        return successfulOperations;
    }

    private void sync(final ContentResolver resolver, final Userinfo.Limits limits) throws LocalDataSyncFailedException {
        // Same single-row pattern as the account sync: update when the limits URI has content,
        // insert otherwise, with any resolver exception wrapped.
        final boolean updateMode = hasContent(resolver, Contract.getBaseLimitsUri(internalUserId));

        final ContentValues values = getOrm().toContentValues(limits);
        try {
            if (updateMode) {
                resolver.update(Contract.getBaseLimitsUri(internalUserId), values, null, null);
            } else {
                resolver.insert(Contract.getBaseLimitsUri(internalUserId), values);
            }
        } catch (Exception e) {
            throw new LocalDataSyncFailedException("Error syncing Limits", e);
        }
    }

    private int sync(final ContentResolver resolver, final Userinfo.Aliases aliases) throws LocalDataSyncFailedException {
        final boolean updateMode = hasContent(resolver, Contract.getBaseAliasUri(internalUserId));

        // Only system folders whose feature is enabled get a row. With none enabled the batch is
        // empty, zero successes equal zero operations, and no fallback runs.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>(Contract.SystemFolder.values().length);
        for (Contract.SystemFolder sysFolder : Contract.SystemFolder.values()) {
            if (aliases.isFeatureEnabled(sysFolder)) {
                // The enum constant's name is used as the alias key, and the folder's resource key
                // is stored as its value.
                operations.add(buildOperation(sysFolder.name(), aliases.getResourceKey(sysFolder), updateMode));
            }
        }

        ContentProviderResult[] updateAliasesResult = null;
        try {
            updateAliasesResult = resolver.applyBatch(Contract.providerAuthority, operations);
        } catch (OperationApplicationException e) {
            Log.e(LOGTAG, "Error during Transaction of " + (updateMode ? "updating" : "inserting") + " aliases. Will rollback transaction", e);
        } catch (RemoteException re) {
            Log.e(LOGTAG, "Unexpected Error during Transaction of " + (updateMode ? "updating" : "inserting") + " aliases. Will rollback transaction", re);
        }

        int successfulOperations = 0;
        // a failed batch leaves no results and counts as no successful operation
        if (updateAliasesResult != null) {
            for (ContentProviderResult operationResult : updateAliasesResult) {
                if (updateMode) {
                    if (operationResult.count < 1) {
                        Log.w(LOGTAG, "UserInfo Aliases updating failed: " + operationResult);
                    } else {
                        successfulOperations++;
                    }
                } else {
                    if (operationResult.uri == null) {
                        Log.w(LOGTAG, "Inserting Userinfo Aliases failed: " + operationResult);
                    } else {
                        successfulOperations++;
                    }
                }
            }
        }

        // Same recovery as for quotas. The insert-mode failure message reports successes over
        // attempted operations, for example 2/4 when two of four enabled folders were inserted.
        if (successfulOperations < operations.size()) {
            if (updateMode) {
                // Try as insert mode
                Log.w(LOGTAG, "Update sync of aliases failed. Will drop table and try update sync");
                resolver.delete(Contract.getBaseAliasUri(internalUserId), null, null);
                sync(resolver, aliases);
            } else {
                throw new LocalDataSyncFailedException("Syncing Aliases with insert mode failed " + successfulOperations + "/" + operations.size() + ". No fallback strategy implemented");
            }
        }

        return successfulOperations;
    }

    /**
     * Both buildOperation overloads pick update or insert from the mode chosen by the caller.
     * Alias rows take a string value and quota rows take a QuotaDefinition.
     */
    private ContentProviderOperation buildOperation(final String aliasKey, final String uriValue, final boolean update) {
        return update ? buildUpdateOperation(aliasKey, uriValue) : buildInsertOperation(aliasKey, uriValue);
    }

    private ContentProviderOperation buildOperation(final String quotaKey, final QuotaDefinition quota, final boolean update) {
        return update ? buildUpdateOperation(quotaKey, quota) : buildInsertOperation(quotaKey, quota);
    }

    private ContentProviderOperation buildUpdateOperation(final  String quotaKey, final QuotaDefinition quota) {
        final ContentValues values = getOrm().toContentValues(quota);
        // The update addresses the row by appending the quota key to the base quota URI, and the
        // same key is also written into the quota column.
        final Uri updateUri = Contract.getBaseQuotaUri(internalUserId).buildUpon().appendPath(quotaKey).build();
        values.put("quota", quotaKey);
        return ContentProviderOperation.newUpdate(updateUri).withValues(values).build();
    }

    private ContentProviderOperation buildUpdateOperation(final String aliasKey, final String uriValue) {
        final ContentValues values = new ContentValues();
        values.put("key", aliasKey);
        values.put("resource", uriValue);

        // The update addresses the alias row by its key in the path and also rewrites the key and
        // resource columns.
        final Uri updateUri = Contract.getBaseAliasUri(internalUserId).buildUpon().appendPath(aliasKey).build();
        return ContentProviderOperation.newUpdate(updateUri).withValues(values).build();
    }

    private ContentProviderOperation buildInsertOperation(final String aliasKey, final String uriValue) {
        final ContentValues values = new ContentValues();
        values.put("key", aliasKey);
        values.put("resource", uriValue);

        // The insert posts to the base alias URI, so the key column is the only place the new
        // row's key is stored.
        return ContentProviderOperation.newInsert(Contract.getBaseAliasUri(internalUserId)).withValues(values).build();
    }

    private ContentProviderOperation buildInsertOperation(final String quotaKey, final QuotaDefinition quota) {
        final ContentValues values = getOrm().toContentValues(quota);
        // buildUpon().build() gives back the base quota URI unchanged. For inserts, the key goes
        // only into the quota column.
        final Uri updateUri = Contract.getBaseQuotaUri(internalUserId).buildUpon().build();
        values.put("quota", quotaKey);
        return ContentProviderOperation.newInsert(updateUri).withValues(values).build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UserinfoOperation> CREATOR = new Parcelable.Creator<UserinfoOperation>() {
        public UserinfoOperation createFromParcel(final Parcel in) {
            return new UserinfoOperation(in);
        }

        public UserinfoOperation[] newArray(final int size) {
            return new UserinfoOperation[size];
        }
    };

    private UserinfoOperation(final Parcel in) {
        super(in);
    }

}
