/*
 * Result of loading older messages, holding either a new-message count or an error.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class HistoryMoreMessagesBeforeEvent {
    public final int newMessageCount;
    public final Exception error;

    public HistoryMoreMessagesBeforeEvent(int newMessageCount) {
        this.newMessageCount = newMessageCount;
        error = null;
    }

    /**
     * The failure form forces the count to 0, so check for a non-null error to tell a failure from
     * an empty load.
     */
    public HistoryMoreMessagesBeforeEvent(Exception error) {
        this.error = error;
        newMessageCount = 0;
    }
}
