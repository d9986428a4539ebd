package com.meltarix.portal.android.lib.smartdrive.request.restfs;

/**
 * LocalDataSyncFailedException is thrown when sync in local database fails
 */
public class LocalDataSyncFailedException extends Exception {

    /**
     * Constructs a new {@code LocalDataSyncFailedException}.
     */
    public LocalDataSyncFailedException() {
        // No message and no cause, so getMessage() returns null.
        super();
    }

    /**
     * Constructs a new {@code LocalDataSyncFailedException} with the current stack trace,
     * the specified detail message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     */
    public LocalDataSyncFailedException(String detailMessage, Throwable throwable) {
        // The cause is kept so callers can reach the underlying DB or provider error through
        // getCause().
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code LocalDataSyncFailedException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public LocalDataSyncFailedException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code LocalDataSyncFailedException} with the current stack trace
     * and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public LocalDataSyncFailedException(Throwable throwable) {
        // When the cause is non-null, Throwable takes the cause's toString() as the detail
        // message.
        super(throwable);
    }
}
