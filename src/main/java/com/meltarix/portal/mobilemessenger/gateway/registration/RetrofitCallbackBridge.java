/*
 * Adapts Retrofit's Callback to the registration layer's RegistrationCallback. On success, the
 * subclass's convertResult turns the Retrofit body into the result type, which is wrapped with the
 * HTTP status and any Retry-After seconds. On failure, the error becomes a RegistrationError.
 * Subclasses supply only the body conversion, while the header scan and error mapping are shared
 * static helpers.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

abstract class RetrofitCallbackBridge<R, T> implements Callback<R> {

    private final RegistrationCallback<T> registrationCallback;

    public RetrofitCallbackBridge(RegistrationCallback<T> registrationCallback) {
        this.registrationCallback = registrationCallback;
    }

    @Override
    public void success(R retrofitResult, Response response) {
        T result = convertResult(retrofitResult);
        // This is 0 when there is no Retry-After header or when no header value parses as an
        // integer.
        int retryTime = getRetryTime(response);
        RegistrationResponse<T> registrationResponse = new RegistrationResponse<>(result, response.getStatus(), retryTime);
        registrationCallback.onSuccess(registrationResponse);
    }

    @Override
    public void failure(RetrofitError error) {
        registrationCallback.onError(convertRetrofitErrorToRegistrationError(error));
    }

    abstract T convertResult(R retrofitResult);

    static RegistrationError convertRetrofitErrorToRegistrationError(RetrofitError error) {
        // Both stay 0 when the error carries no response, as when no HTTP reply arrived at all.
        int httpStatus = 0;
        long retryTime = 0;
        if (error.getResponse() != null) {
            httpStatus = error.getResponse().getStatus();
            retryTime = getRetryTime(error.getResponse());
        }
        final RegistrationError.Kind registrationErrorType;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            registrationErrorType = RegistrationError.Kind.NETWORK;
        } else if (error.getKind() == RetrofitError.Kind.CONVERSION) {
            registrationErrorType = RegistrationError.Kind.CONVERSION;
        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
            registrationErrorType = RegistrationError.Kind.HTTP;
        } else {
            // Any Retrofit kind not matched above ends up as UNEXPECTED.
            registrationErrorType = RegistrationError.Kind.UNEXPECTED;
        }
        return new RegistrationError(registrationErrorType, httpStatus, error.getCause(), retryTime);
    }

    private static int getRetryTime(Response response) {
        int retryTime = 0;
        if (response != null && response.getHeaders() != null) {
            // Every header is checked and names are compared case-insensitively, so when
            // Retry-After appears twice the last value that parses wins.
            for (Header header : response.getHeaders()) {
                if (JavaRegistrationProvider.HEADER_RETRY_AFTER.equalsIgnoreCase(header.getName())) {
                    try {
                        // Only plain integer seconds are accepted. A value such as an HTTP-date
                        // throws NumberFormatException, which is printed and leaves retryTime at
                        // its earlier value: headers "120" then "soon" yield 120.
                        retryTime = Integer.parseInt(header.getValue());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return retryTime;
    }

}
