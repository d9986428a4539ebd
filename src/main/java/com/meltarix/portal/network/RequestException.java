package com.meltarix.portal.network;

/**
 * A failed request to a web service. The cause (for example a RetrofitError with the HTTP status,
 * or a LoginException) is kept as inner exception.
 */
public class RequestException extends Exception {

    private final Throwable innerException;

    public RequestException(Throwable innerException) {
        super(innerException);
        this.innerException = innerException;
    }

    public RequestException(String message) {
        super(message);
        this.innerException = null;
    }

    public Throwable getInnerException() {
        return innerException;
    }
}
