package com.meltarix.portal.android.lib.smartdrive.request.restfs;

/**
 * Extends LocalDataSyncFailedException, so existing catch blocks for that type also catch name
 * conflicts. Catch this type first to handle it separately.
 */
public class NameConflictException extends LocalDataSyncFailedException {

    /**
     * Constructs a new {@code NameConflictException}.
     */
    public NameConflictException() {
        // No message and no cause, so getMessage() returns null.
        super();
    }

    /**
     * Constructs a new {@code NameConflictException} with the current stack trace,
     * the specified detail message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     */
    public NameConflictException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code NameConflictException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public NameConflictException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code NameConflictException} with the current stack trace
     * and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public NameConflictException(Throwable throwable) {
        super(throwable);
    }
}
