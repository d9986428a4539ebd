package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.Context;
import android.os.Parcel;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.AbstractBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.EmptyBodyBuilder;

/**
 * Abstract base class for Operations that do not use a REST-Api call at all but operate only at the local DB!
 *
 */
public abstract class AbstractLocalOperation extends AbstractRestFSOperation<Void> {

    /**
     * Creates a new operation with method NONE
     */
    protected AbstractLocalOperation(final UserId internalUserId) {
        // Method.NONE marks that no HTTP request is sent.
        super(Method.NONE, internalUserId);
    }

    protected AbstractLocalOperation(final Parcel in) {
        super(in);
    }

    /**
     * There is no response body, so there is no type to parse into.
     */
    @Override
    public final JavaType getResponseType(final TypeFactory typeFactory) {
        return null;
    }

    @Override
    public final void convertURLsToInternalKeys(final Void responseWithRelativePaths) {
        // no content
    }

    /**
     * A new empty builder is returned on every call, so nothing set on it is kept.
     */
    @Override
    public final AbstractBodyBuilder builder() {
        return new EmptyBodyBuilder();
    }

    /**
     * The builder is neither written nor read, which keeps the parcel format symmetric with
     * writeBuilder.
     */
    @Override
    protected final void readBuilder(final Parcel p) {
        // not needed in this Op as builder is ignored
    }

    @Override
    public final void syncLocalDB(final Context ctx, final Void responsePojo)
            throws LocalDataSyncFailedException {
        // not needed for this Op as operation is completely LOCAL
    }

    @Override
    protected final void writeBuilder(final Parcel target) {
        // not needed for this Op as builder is ignored
    }

    /**
     * return true, if the local operation has been successful
     */
    public abstract boolean performLocalOperation(Context context);
}
