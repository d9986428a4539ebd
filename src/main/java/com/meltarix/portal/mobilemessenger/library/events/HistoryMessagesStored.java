/*
 * Carries a list of ChatMessage objects; the constructor keeps the given list reference without
 * copying it.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.util.List;

public class HistoryMessagesStored {
    public final List<ChatMessage> messages;

    public HistoryMessagesStored(List<ChatMessage> messages) {
        this.messages = messages;
    }
}
