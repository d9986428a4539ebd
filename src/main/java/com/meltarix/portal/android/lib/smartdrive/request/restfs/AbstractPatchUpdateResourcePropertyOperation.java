/*
 * Base for PATCH requests that update resource properties on the rest-fs resource path. The
 * response is read as a map from string keys to partial status entries. A property builder is
 * created lazily and carried through parcels after the superclass state. Status counting and error
 * lookup walk the map values, so each entry of a partly failed update is checked on its own.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.os.Parcel;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialInfoCompact;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PropertyUpdateBuilder;

import java.util.Map;

public abstract class AbstractPatchUpdateResourcePropertyOperation extends AbstractResourceOperation<Map<String, ResponsePartialInfoCompact>> {

    /**
     * The key for the update object attached to the request.
     */
    public static final String KEY_UPDATE = "update";

    /**
     * The rest-fs resource path for the update request.
     */
    public static final String PATH = "__RESID__";

    /**
     * Null until builder() first runs or a parcel is read into this object; builder() then returns
     * the same instance on every later call.
     */
    PropertyUpdateBuilder mBuilder;

    protected AbstractPatchUpdateResourcePropertyOperation(final UserId internalUserId) {
        // The path is the placeholder constant and the eTag argument is null.
        super(PATH, AbstractRestFSOperation.Method.PATCH, null, internalUserId);
    }

    protected AbstractPatchUpdateResourcePropertyOperation(final Parcel in) {
        super(in);
    }

    @Override
    public PropertyUpdateBuilder builder() {
        if (mBuilder == null) {
            mBuilder = new PropertyUpdateBuilder();
        }
        return mBuilder;
    }

    @Override
    protected void readBuilder(final Parcel in) {
        mBuilder = in.readParcelable(PropertyUpdateBuilder.class.getClassLoader());
    }

    @Override
    protected void writeBuilder(final Parcel dest) {
        dest.writeParcelable(mBuilder, 0);
    }

    /**
     * The builder is written after the superclass state, and readFromParcel must read it back in
     * that same position.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(mBuilder, 0);
    }

    @Override
    public void readFromParcel(final Parcel in) {
        super.readFromParcel(in);

        // Read with the builder's own class loader, mirroring the write in writeToParcel.
        mBuilder = in.readParcelable(PropertyUpdateBuilder.class.getClassLoader());
    }

    @Override
    public JavaType getResponseType(final TypeFactory typeFactory) {
        return typeFactory.constructMapType(Map.class, String.class, ResponsePartialInfoCompact.class);
    }

    /**
     * When a status line exists but no body was parsed, the whole request counts once if its code
     * matches. Otherwise the superclass count is added to one count per map entry with that code.
     * Example: entries with codes 200, 404, 200 and statusCode 200 add 2.
     */
    @Override
    public int countStatus(final int statusCode, final Map<String, ResponsePartialInfoCompact> response) {
        if (getRequestStatusLine() != null && response == null) {
            return (getRequestStatusLine().getStatusCode() == statusCode) ? 1 : 0;
        }
        int count = super.countStatus(statusCode, response);

        if (response != null) {
            for (ResponsePartialInfoCompact partialInfo : response.values()) {
                if (partialInfo.statusCode == statusCode) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Returns the first entry code at or above FIRST_HTTP_ERROR_CODE in map iteration order, or
     * 200 when none is. response must not be null here.
     */
    @Override
    public int getMultipartError(final Map<String, ResponsePartialInfoCompact> response) {
        for (ResponsePartialInfoCompact part : response.values()) {
            if (part.statusCode >= FIRST_HTTP_ERROR_CODE) {
                return part.statusCode;
            }
        }
        return 200;
    }
}
