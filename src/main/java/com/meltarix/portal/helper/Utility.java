package com.meltarix.portal.helper;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

import timber.log.Timber;

public final class Utility {

    private Utility() {
    }

    /**
     * Reads the rest of a response body that is not used, so its connection is released. A null
     * response or entity is ignored.
     */
    public static void closeUnusedStream(HttpResponse response) {
        if (response == null || response.getEntity() == null) {
            return;
        }
        try {
            EntityUtils.consume(response.getEntity());
        } catch (IOException e) {
            Timber.w(e, "Could not close response stream");
        }
    }
}
