/*
 * Defines a one-method contract for sending a tracking GET request with a given User-Agent, plus
 * an OkHttp implementation. The call runs synchronously on the caller's thread and reports every
 * failure, including unsuccessful status codes, as IOException.
 */
package com.meltarix.portal.mobilemessenger.library.analytics;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public interface BrainHttp {

    void callGet(final String encodedUrl, final String userAgent) throws IOException;

    class BrainOkHttp implements BrainHttp {

        private final OkHttpClient okHttpClient;
        private final boolean debug;

        public BrainOkHttp(final OkHttpClient okHttpClient,
                final boolean debug) {
            this.okHttpClient = okHttpClient;
            this.debug = debug;
        }

        @Override
        public void callGet(final String encodedUrl, final String userAgent) throws IOException {
            final Request request;

            request = new Request.Builder()
                .url(encodedUrl)
                .addHeader("User-Agent", userAgent)
                .build();

            // execute blocks until the response arrives and throws IOException on network failure.
            final Response response = okHttpClient.newCall(request).execute();
            try {
                if (debug) {
                    Log.d(BrainTracker.LOGTAG, "Call was successful: " + response.isSuccessful());
                }
                // Any status outside the 2xx range becomes an IOException that carries the code
                // and message.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected HTTP response from brain: "
                            + response.code()
                            + response.message());
                }
            } finally {
                // Closing the body in finally releases the connection even when the status check
                // throws.
                response.body().close();
            }
        }
    }
}
