/*
 * Holds one immutable answer to a registration request. Only the result and the retry delay have
 * getters, so the HTTP status appears only in toString.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

/**
 * A registration service answer: its result, HTTP status and the Retry-After seconds (0 if none).
 */
public class RegistrationResponse<T> {

    private final T result;
    private final int httpStatus;
    private final long retryAfter;

    public RegistrationResponse(T result, int httpStatus, long retryAfter) {
        this.result = result;
        this.httpStatus = httpStatus;
        this.retryAfter = retryAfter;
    }

    public T getResult() {
        return result;
    }

    public long getRetryAfter() {
        return retryAfter;
    }

    @Override
    public String toString() {
        // The one place httpStatus is used, which puts it into log output alongside the result and
        // retry delay.
        return "RegistrationResponse{" + result + ", status " + httpStatus + ", retryAfter " + retryAfter + '}';
    }
}
