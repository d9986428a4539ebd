package com.meltarix.portal.mobilemessenger.gateway.registration;

/**
 * Holds information about a failed registration request.
 *
 */
public class RegistrationError extends Throwable {
    /**
     * Extends Throwable directly, so catch (Exception) blocks will not catch it.
     */
    private final Kind kind;
    private final int httpStatusCode;
    /**
     * Kept here instead of being passed to super; getCause is overridden to return this field.
     */
    private final Throwable cause;
    private final long retryAfter;
    /**
     * Set only by the five-argument constructor, and null otherwise.
     */
    private String errorCauseMessage;

    public RegistrationError(Kind kind, int httpStatusCode, Throwable cause, long retryAfter) {
        this.kind = kind;
        this.httpStatusCode = httpStatusCode;
        this.cause = cause;
        this.retryAfter = retryAfter;
    }

    public RegistrationError(Kind kind, int httpStatusCode, Throwable cause, long retryAfter, String errorCauseMessage) {
        this(kind, httpStatusCode, cause, retryAfter);
        this.errorCauseMessage = errorCauseMessage;
    }

    public Kind getKind() {
        return kind;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public long getRetryAfter() {
        return retryAfter;
    }

    public String getErrorCauseMessage() {
        return errorCauseMessage;
    }

    @Override
    public String toString() {
        String s = "RegistrationError of kind " + kind;
        // A status code of 0 means none and is left out. retryAfter and errorCauseMessage never
        // appear in this string.
        if (httpStatusCode != 0) {
            s += " (HTTP code " + httpStatusCode + ")";
        }
        if (cause != null) {
            s += " (exception " + cause + ")";
        }
        return s;
    }

    public enum Kind {
        /** a conversion error (broken JSON), that can be seen as a special case of an HTTP error as it also occurs when the server is broken */
        CONVERSION,
        /** a server error reported through an HTTP status code */
        HTTP,
        /** a network error while connecting to the server */
        NETWORK,
        /** an unexpected exception */
        UNEXPECTED,
    }

}
