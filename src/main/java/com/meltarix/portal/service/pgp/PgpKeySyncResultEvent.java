package com.meltarix.portal.service.pgp;

/**
 * The outcome of a keyring sync. The action is 0 when nothing more is needed, 1 when the private
 * key password was wrong and 3 when a password is needed; the message is a string resource, or -1
 * for none.
 */
public class PgpKeySyncResultEvent {

    private final int action;
    private final int message;
    private final boolean feedbackRequested;

    public PgpKeySyncResultEvent(int action, int message, boolean feedbackRequested) {
        this.action = action;
        this.message = message;
        this.feedbackRequested = feedbackRequested;
    }

    public int getAction() {
        return action;
    }

    public int getMessage() {
        return message;
    }

    public boolean getFeedbackRequested() {
        return feedbackRequested;
    }
}
