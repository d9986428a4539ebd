/*
 * Wraps an incoming stanza, kept as an untyped Object, with its ID, its category, a group flag and
 * whether it came from history. A plugin that handles the stanza can record the ChatMessage it
 * stored through setChatMessageStoredByPlugin, the only mutable field.
 */
package com.meltarix.portal.mobilemessenger.protocol;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

public class RawMessage {

    private final Object message;
    private final String id;
    private final MessageCategory category;
    private final boolean isGroupMessage;
    private final boolean fromHistory;
    /**
     * Stays null until a plugin stores the message; XMPPChatMessageProcessor sets it only when
     * storeMessage returns true.
     */
    private ChatMessage chatMessageStoredByPlugin;

    public RawMessage(Object message, String id, MessageCategory category, boolean isGroupMessage,
                      boolean fromHistory)
    {
        this.message = message;
        this.id = id;
        this.category = category;
        this.isGroupMessage = isGroupMessage;
        this.fromHistory = fromHistory;
    }

    public Object getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }

    public MessageCategory getCategory() {
        return category;
    }

    public boolean isGroupMessage() {
        return isGroupMessage;
    }

    public boolean isFromHistory()
    {
        return fromHistory;
    }

    public ChatMessage getChatMessageStoredByPlugin() {
        return chatMessageStoredByPlugin;
    }

    public void setChatMessageStoredByPlugin(ChatMessage chatMessageStoredByPlugin) {
        this.chatMessageStoredByPlugin = chatMessageStoredByPlugin;
    }

    @Override
    public String toString() {
        // For a non-group TEXT message with ID 42 this yields "TEXT message (ID: 42)".
        return category + (isGroupMessage ? " group " : "") + " message (ID: " + id + ")";
    }
}
