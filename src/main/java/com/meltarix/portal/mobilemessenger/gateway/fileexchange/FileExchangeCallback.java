package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

/**
 * Outcome of a file upload or download.
 */
public interface FileExchangeCallback<T> {

    void onSuccess(FileExchangeResponse<T> response);

    void onError(FileExchangeError error);
}
