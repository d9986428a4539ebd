package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

/**
 * Result of a successful file transfer with the HTTP status of the server's answer.
 */
public class FileExchangeResponse<T> {

    private final T result;
    private final int statusCode;

    public FileExchangeResponse(T result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "FileExchangeResponse{" + result + ", status " + statusCode + '}';
    }
}
