/*
 * Holds one entry returned for a history query: the query and archive identifiers, the entry's
 * timestamp and sender, the raw stanza, its category, chat type and chat name, plus a parsed
 * ChatMessage. Most fields are fixed at construction. Only two things can change afterwards: the
 * parsed message, and the flag that tells whether a plugin has already stored it.
 */
package com.meltarix.portal.mobilemessenger.protocol;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.util.Date;

public class HistoryResultMessage {

    private final String queryId;
    private final String archiveId;
    private final Date date;
    private final String from;
    /**
     * Not final, so setChatMessage can replace the parsed message after construction.
     */
    private ChatMessage chatMessage;
    private final Object rawMessage;
    private final MessageCategory messageCategory;
    private final ChatMessage.ChatType chatType;
    private final String chatName;
    /**
     * Starts false because the constructor never sets it; only setChatMessageStoredByPlugin
     * changes it.
     */
    private boolean chatMessageStoredByPlugin;

    public HistoryResultMessage(String queryId, String archiveId, Date date, String from, ChatMessage chatMessage,
                                Object rawMessage, MessageCategory category, ChatMessage.ChatType chatType, String chatName)
    {
        this.queryId = queryId;
        this.archiveId = archiveId;
        this.date = date;
        this.from = from;
        this.chatMessage = chatMessage;
        this.rawMessage = rawMessage;
        this.messageCategory = category;
        this.chatType = chatType;
        this.chatName = chatName;
    }

    public String getQueryId() {
        return queryId;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns epoch milliseconds; date must be non-null here or the call throws
     * NullPointerException.
     */
    public long getTime() {
        return date.getTime();
    }

    public String getFrom() {
        return from;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage message) {
        this.chatMessage = message;
    }

    public Object getRawMessage() {
        return rawMessage;
    }

    public MessageCategory getMessageCategory() {
        return messageCategory;
    }

    public ChatMessage.ChatType getChatType() {
        return chatType;
    }

    public String getChatName() {
        return chatName;
    }

    public boolean isChatMessageStoredByPlugin() {
        return chatMessageStoredByPlugin;
    }

    public void setChatMessageStoredByPlugin(boolean chatMessageStoredByPlugin) {
        this.chatMessageStoredByPlugin = chatMessageStoredByPlugin;
    }

    @Override
    public String toString() {
        // Prints only the archive and query IDs, e.g. "HistoryQueryResult{archiveID: a1, queryId:
        // q7}".
        return "HistoryQueryResult{" +
                "archiveID: " + archiveId +
                ", queryId: " + queryId +
                '}';
    }
}
