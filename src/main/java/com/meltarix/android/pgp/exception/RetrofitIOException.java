package com.meltarix.android.pgp.exception;

import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * An IOException that keeps the HTTP response of a failed Retrofit call, so callers can act on
 * its status. The response is null when no response was received.
 */
public class RetrofitIOException extends IOException {

    private final Response response;

    public RetrofitIOException(String message) {
        super(message);
        response = null;
    }

    public RetrofitIOException(RetrofitError error) {
        super(error.getMessage(), error);
        response = error.getResponse();
    }

    public Response getResponse() {
        return response;
    }
}
