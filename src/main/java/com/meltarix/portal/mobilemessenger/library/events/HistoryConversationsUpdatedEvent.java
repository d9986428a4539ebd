/*
 * Immutable event whose one flag tells whether conversation history data was updated.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class HistoryConversationsUpdatedEvent {
    public final boolean updatedData;

    public HistoryConversationsUpdatedEvent(boolean updatedData) {
        this.updatedData = updatedData;
    }
}
