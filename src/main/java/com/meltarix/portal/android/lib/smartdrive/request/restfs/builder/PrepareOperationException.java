package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

/***
 * Exceptions that get thrown during the preparation of a RequestMethod by the underlying body
 * builder.
 */
public class PrepareOperationException extends Exception  {
    /**
     * This is a checked exception, so code preparing a request must catch it or declare it.
     */
    public PrepareOperationException() {
        super();
    }

    public PrepareOperationException(String detailMessage) {
        super(detailMessage);
    }

    public PrepareOperationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PrepareOperationException(Throwable throwable) {
        super(throwable);
    }
}
