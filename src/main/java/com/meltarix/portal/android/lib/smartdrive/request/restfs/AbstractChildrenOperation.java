/*
 * The base class for operations on the children of a container resource. By default it uses a path
 * pattern containing a resource-id placeholder, and it never passes an eTag. After a response,
 * each part converts its own URLs to internal keys, using this operation as context. Errors are
 * counted as the number of parts the builder expects minus the parts answered with 200 or 201, and
 * a whole-request 200 counts as no errors. Temporary ids for optimistic rows are derived from the
 * parameter's hash code.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.os.Parcel;

import com.meltarix.portal.android.lib.smartdrive.business.ResourceParameter;
import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialMultiResource;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;

import java.util.Map;

/**
 * Common superclass for Operations affecting /children of a given directory!
 *
 */
public abstract class AbstractChildrenOperation<PR extends ResponsePartialMultiResource> extends
        AbstractCRUDOperation<PR> {

    public static final String PATH = "__RESID__/children";

    /**
     * Creates a new operation modifying the children of a resource, using {@link #PATH}
     */
    public AbstractChildrenOperation(final Method requestMethod, final UserId internalUserId) {
        super(PATH, requestMethod, null, internalUserId);
    }

    /**
     * Creates a new operation using the given path pattern.
     */
    public AbstractChildrenOperation(final String pathPattern, final Method requestMethod, final UserId internalUserId) {
        super(pathPattern, requestMethod, null, internalUserId);
    }

    protected AbstractChildrenOperation(final Parcel in) {
        super(in);
    }

    @Override
    public void convertURLsToInternalKeys(final Map<String, PR> responseWithRelativePaths) {
        // A null response map, meaning no parts, is skipped instead of failing.
        if (responseWithRelativePaths != null) {
            for (final String key : responseWithRelativePaths.keySet()) {
                PR part = responseWithRelativePaths.get(key);
                part.convertURLsToInternalKeys(this);
            }
        }
    }

    public int countMultipartErrors(final Map<String, PR> responsePojo) {
        int i;
        // Requires the request status line to be set, which means a response has been received.
        if (getRequestStatusLine().getStatusCode() == 200) {
            i = 0;
        } else {
            int successfulParts = countStatus(200, responsePojo);
            successfulParts += countStatus(201, responsePojo);
            // Example: the builder expects 5 parts and countStatus reports 3 for 200 and 1 for
            // 201, so 5 - 4 = 1 error.
            i = builder().getExpectedResultPartsCount() - successfulParts;
        }
        return i;
    }

    public String getTempResourceId(ResourceParameter res) {
        // The same parameter always gives the same id, so separately built create and link
        // operations refer to one temporary row. Two parameters with equal hash codes map to the
        // same id.
        return "resourceTemp/temp_" + res.hashCode();
    }
}
