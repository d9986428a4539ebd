/*
 * Reports a failed upload preparation with three final fields: a user-cancel flag, the exception,
 * and an int error-message resource id.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class FilePrepForUploadFailureEvent {
    public final boolean canceledByUser;
    public final Exception exception;
    public final int errorMsgResId;

    public FilePrepForUploadFailureEvent(boolean canceledByUser, Exception e, int errorMsgResId) {
        this.canceledByUser = canceledByUser;
        exception = e;
        this.errorMsgResId = errorMsgResId;
    }
}
