package com.melletix.k9.mail;

/**
 * Failure of a mail operation. A permanent failure will not go away by retrying, so queued
 * commands that fail permanently are dropped instead of being kept for the next run.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    private boolean permanentFailure = false;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, boolean perm) {
        super(message);
        permanentFailure = perm;
    }

    public MessagingException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public MessagingException(String message, boolean perm, Throwable throwable) {
        super(message, throwable);
        permanentFailure = perm;
    }

    public boolean isPermanentFailure() {
        return permanentFailure;
    }

    public void setPermanentFailure(boolean permanentFailure) {
        this.permanentFailure = permanentFailure;
    }
}
