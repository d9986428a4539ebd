/*
 * Failure passed down the Observable renewal stream; it carries the underlying throwable with an
 * optional HTTP status and server error text.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

public class TokenError extends Exception {
    private Throwable wrappedError;
    private int errorCode;
    private String errorMessage;

    /**
     * Leaves errorCode at 0 and errorMessage null; tokenErrorWrapper uses it when no response body
     * is available.
     */
    public TokenError(Throwable error) {
        wrappedError = error;
    }

    public TokenError(Throwable error, int errorCode, String errorMessage){
        this.wrappedError = error;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public synchronized Throwable getCause() {
        return wrappedError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
