/*
 * Base for rest-fs resource requests that append a set of query options to the request path. It
 * also turns a parsed ResponseInfo tree into content-provider operations on the local resource,
 * child-link and metadata tables. Options keep insertion order and travel through parcels as a
 * string array written after the superclass state. Each sync helper returns its own list of
 * wrapped operations, so callers can concatenate them into one batch. Every operation targets URIs
 * built from the operation's internal user id.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentValues;
import android.os.Parcel;
import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseInfo;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseResourceInfo;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;
import com.meltarix.portal.android.lib.util.UiStringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static android.content.ContentProviderOperation.newDelete;
import static android.content.ContentProviderOperation.newInsert;
import static android.content.ContentProviderOperation.newUpdate;

public abstract class AbstractResourceOperation<T> extends AbstractRestFSOperation<T> {

    /**
     * Option parameter strings in insertion order, with duplicates collapsed. The Parcel
     * constructor does not set this field; readFromParcel creates it when it is null.
     */
    Set<String> mOptions;

    /**
     * Internal constructor, creates operation object with given params.
     *
     * @param uri           Uri with internal placeholders.
     * @param requestMethod Request method for this uri.
     */
    protected AbstractResourceOperation(final String uri, final Method requestMethod, final String eTag, final UserId internalUserId) {
        super(uri, requestMethod, eTag, internalUserId);
        mOptions = new LinkedHashSet<>();
    }

    protected AbstractResourceOperation(final Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // The set is copied to an array because Parcel writes string arrays, not sets.
        final String[] options = new String[mOptions.size()];
        mOptions.toArray(options);
        dest.writeStringArray(options);
    }

    @Override
    public void readFromParcel(final Parcel in) {
        super.readFromParcel(in);

        // createStringArray may return null. The set is cleared first so options from an earlier
        // state do not survive a re-read.
        final String[] options = in.createStringArray();
        if (mOptions == null) {
            mOptions = new LinkedHashSet<>();
        }
        mOptions.clear();
        if (options != null) {
            for (final String opt : options) {
                mOptions.add(opt);
            }
        }
    }

    @Override
    public JavaType getResponseType(final TypeFactory typeFactory) {
        return typeFactory.constructType(ResponseInfo.class);
    }

    /**
     * Adding the same option twice has no effect, because the set keeps one copy of each
     * parameter.
     */
    public void addOption(final OPTION option) {
        mOptions.add(option.getParameter());
    }

    public boolean hasOption(final OPTION option) {
        return mOptions.contains(option.getParameter());
    }

    public boolean hasMetedataOptions() {
        return mOptions.size() > 0;
    }

    @Override
    protected String getSubstitutedPath() {
        // Example: after adding QUERY_MAX and then ENABLE_THUMBNAIL, the result is the base path +
        // "?length=10000&option=thumbnails". With no options, the base path is returned unchanged.
        return (mOptions.size() > 0) ? super.getSubstitutedPath() + "?" +
                UiStringUtils.join(mOptions, "&") : super.getSubstitutedPath();
    }

    /**
     * Flattens the tree depth first, with a node's resource insert placed before its descendants'
     * inserts. Only the top-level call passes isParentResource true, so only that row keeps
     * metaETag. A node without info yields an empty list, and its subtree is skipped.
     */
    protected ArrayList<ContentProviderOperationWrapper> syncResourceInfo(final ResponseInfo resource,
                                                                          boolean isParentResource) {

        final ArrayList<ContentProviderOperationWrapper> list;
        if (resource.info == null) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>();
            list.add(buildInsertResourceOperation(resource.info, isParentResource));

            if (resource.hasChildren()) {
                for (ResponseInfo child : resource.info.children) {
                    list.addAll(syncResourceInfo(child, false));
                }
            }
        }
        return list;
    }

    protected List<ContentProviderOperationWrapper> syncMeta(final ResponseInfo parent) {
        final List<ContentProviderOperationWrapper> ops = new ArrayList<>();
        if (parent.meta == null) {
            // parent.info must be non-null here. A non-container that was asked for metadata but
            // got none has its local metadata row deleted; a container leaves the row as it is.
            if (hasMetedataOptions() && !parent.info.isContainer()) {
                Log.w(LOGTAG, "Metadata requested but none recieved. Will delete local entry in DB");
                ops.add(buildDeleteMetaInfoOperation(parent));
            }
        } else {
            ops.add(buildInsertMetadataOperation(parent));
        }
        return ops;
    }

    // delete all children of the parent directly
    protected List<ContentProviderOperationWrapper> syncDeleteOldChildren(
            final ResponseInfo parent) {
        final List<ContentProviderOperationWrapper> operations = new ArrayList<>();
        // The selection matches every row whose parent_id is this resource, so it removes all
        // direct child links but not the links below them.
        operations.add(buildDeleteChildrenOperation(parent));
        return operations;
    }

    protected List<ContentProviderOperationWrapper> syncInsertNewChildren(
            final ResponseInfo parent) {

        // A null parent ends the recursion with an empty list.
        if (parent == null) {
            return new ArrayList<>();
        }

        final List<ContentProviderOperationWrapper> operations = new ArrayList<>();

        // Each child's own subtree is linked before the child itself, so the whole tree is
        // covered. Example: A with child B, which has child C, yields B->C, then A->B.
        // parent.info.children must be non-null.
        for (final ResponseInfo child : parent.info.children) {
            operations.addAll(syncInsertNewChildren(child));
            operations.add(buildUpsertChildOperation(parent.info.resourceKey, child));
        }

        return operations;
    }

    protected List<ContentProviderOperationWrapper> syncUpdateChildrenMeta(final ResponseInfo parent) {

        if (parent == null) {
            return new ArrayList<>();
        }

        final List<ContentProviderOperationWrapper> operations = new ArrayList<>();
        // Deeper metadata is queued first. The parent's own metadata is not included, and children
        // without meta add nothing.
        for (final ResponseInfo child : parent.info.children) {
            operations.addAll(syncUpdateChildrenMeta(child));
            if (child.meta != null) {
                operations.add(buildInsertMetadataOperation(child));
            }
        }

        return operations;
    }

    protected List<ContentProviderOperationWrapper> syncETag(final String resourceID, final String eTag) {
        final List<ContentProviderOperationWrapper> wrappers = new ArrayList<>(1);
        wrappers.add(buildUpdateEtagOperation(resourceID, eTag));
        return wrappers;
    }

    private ContentProviderOperationWrapper buildDeleteChildrenOperation(
            final ResponseInfo parent) {
        final String msg = "DELETE Children of " + parent.info.resourceKey;

        return new ContentProviderOperationWrapper(msg,
                newDelete(Contract.getBaseResourceContainerUri(internalUserId))
                        .withSelection("parent_id = ?",
                                new String[] { parent.info.resourceKey }).build(), 0, Integer.MAX_VALUE);
    }

    protected ContentProviderOperationWrapper buildUpsertChildOperation(
            final String parentId, final ResponseInfo child) {
        final String msg = "INSERT CHILD " + parentId + "->" + child.info.resourceKey;
        // The insert goes to the "upsert" sub-path of the container URI and stores one
        // parent_id/child_id pair.
        return new ContentProviderOperationWrapper(
                msg,
                newInsert(
                        Contract.getBaseResourceContainerUri(internalUserId).buildUpon()
                                .appendEncodedPath("upsert").build())
                        .withValue("parent_id", parentId)
                        .withValue("child_id", child.info.resourceKey).build());
    }

    private ContentProviderOperationWrapper buildInsertMetadataOperation(
            final ResponseInfo res) {
        final ContentValues values = getOrm().toContentValues(res.meta);
        // Throws IllegalArgumentException when the mapping yields null. resource_id is then added
        // so the metadata row refers to its resource.
        if (values == null) {
            throw new IllegalArgumentException("Could not create values for " + res);
        }

        values.put("resource_id", res.info.resourceKey);

        final String msg = "INSERT meta for " + res.info.resourceKey;
        return new ContentProviderOperationWrapper(msg,
                newInsert(Contract.getBaseResourceMetaUpsertUri(internalUserId))
                        .withValues(values)
                        .build());
    }

    private ContentProviderOperationWrapper buildInsertResourceOperation(
            final ResponseResourceInfo info, boolean isParentResource) {

        final ContentValues values = getOrm().toContentValues(info);
        if (values == null) {
            throw new IllegalArgumentException("Could not create values for " + info);
        }

        // Child rows are inserted without the metaETag column; only the top-level resource row
        // carries it.
        if (!isParentResource) {
            values.remove("metaETag");
        }

        final String msg = "INSERT resource " + info.resourceKey;
        return new ContentProviderOperationWrapper(msg,
                newInsert(Contract.getBaseResourceUpsertUri(internalUserId))
                        .withValues(values)
                        .build());
    }

    private ContentProviderOperationWrapper buildDeleteMetaInfoOperation(
            final ResponseInfo parent) {
        final String msg = "DELETE " + parent.info.resourceKey;

        return new ContentProviderOperationWrapper(msg,
                newDelete(Contract.getBaseResourceMetaUri(internalUserId))
                        .withSelection("resource_id = ?",
                                new String[] { parent.info.resourceKey }).build(), 0, Integer.MAX_VALUE);
    }

    private ContentProviderOperationWrapper buildUpdateEtagOperation(final String resource_id, final String eTag) {
        final String reason = "UPDATE " + resource_id + " eTag:" + eTag;

        // The resource id is appended to the resource URI, so only that row's metaETag is set; 0
        // and 1 are passed along with the update.
        return new ContentProviderOperationWrapper(reason,
                newUpdate(Contract.getBaseResourceUri(internalUserId).buildUpon().
                        appendEncodedPath(resource_id).build()).withValue("metaETag", eTag).build(), 0, 1);
    }

    /**
     * Each constant holds a complete "name=value" query fragment, which getSubstitutedPath joins
     * with "&".
     */
    public enum OPTION {
        QUERY_MAX("length=10000"),
        ENABLE_THUMBNAIL("option=thumbnails"),
        ENABLE_DOWNLOAD_URI("option=download");

        final String mParameter;

        OPTION(final String parameterName) {
            mParameter = parameterName;
        }

        public String getParameter() {
            return mParameter;
        }
    }
}
