package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.os.Parcel;

import com.meltarix.portal.android.lib.smartdrive.business.ResponsePartialMultiResource;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;

import java.util.Map;

/**
 * Abstract Base Class for Operations that can potentially create multipart-Request or -Response Bodies.
 * <br>
 * <br>
 * Such operations may contain multiple parts that <b>can succeed or fail independently</b>.
 *
 */
public abstract class AbstractCRUDOperation<PR extends ResponsePartialMultiResource>
    extends AbstractRestFSOperation<Map<String, PR>> {

    /**
     * Creates a new operation for the given path.
     * 
     * @param resourceURI the path of the operation
     * @param requestMethod the request method to be used all parts of the batch operation
     */
    protected AbstractCRUDOperation(final String resourceURI, final Method requestMethod, final String eTag,
        final UserId internalUserId) {
        super(resourceURI, requestMethod, eTag, internalUserId);
    }

    protected AbstractCRUDOperation(final Parcel in) {
        super(in);
    }

    /**
     * Counts results with the given status. With no part map, only the status line of the whole
     * request is compared, giving 0 or 1.
     */
    @Override
    public int countStatus(final int statusCode, final Map<String, PR> resultProbe) {
        int result;

        if (getRequestStatusLine() != null && resultProbe == null) {
            // no parts: compare the status of the whole request
            result = getRequestStatusLine().getStatusCode() ==
                    statusCode ? 1 : 0;
        } else {
            // With parts, each matching part adds one to the superclass count. For example, three
            // parts with two at 201 add 2.
            result = super.countStatus(statusCode, resultProbe);

            if (resultProbe != null) {
                for (final String key : resultProbe.keySet()) {
                    PR part = resultProbe.get(key);

                    if (part.statusCode == statusCode) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first status of 400 or above, in the map's iteration order. With several failing
     * parts, the map decides which one is returned; 200 if none failed. resultProbe must not be
     * null.
     */
    @Override
    public int getMultipartError(final Map<String, PR> resultProbe) {
        for (final String key : resultProbe.keySet()) {
            PR part = resultProbe.get(key);

            if (part.statusCode >= FIRST_HTTP_ERROR_CODE) {
                return part.statusCode;
            }
        }
        // no part failed
        return 200;
    }
}
