package com.meltarix.portal.mobilemessenger.library.events;

/**
 * Outcome of a token refresh; errorIsPermanent means the user stays logged out.
 */
public class RefreshTokenStatusEvent {
    public final boolean error;
    public final boolean errorIsPermanent;

    public RefreshTokenStatusEvent(boolean error, boolean errorIsPermanent) {
        this.error = error;
        this.errorIsPermanent = errorIsPermanent;
    }
}
