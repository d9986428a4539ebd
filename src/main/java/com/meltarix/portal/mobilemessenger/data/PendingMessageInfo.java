/*
 * Mutable record pairing a message id with a ChatMessage.State and a row id; any field may be
 * null, and nothing here applies the state or checks that the message id is unique.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * A state received for a message that is not stored yet, applied when the message arrives.
 */
public class PendingMessageInfo {

    private Long id;
    private String messageId;
    /**
     * Kept as the enum value itself; both constructors allow it to be null.
     */
    private ChatMessage.State state;

    public PendingMessageInfo() {
    }

    public PendingMessageInfo(Long id, String messageId, ChatMessage.State state) {
        this.id = id;
        this.messageId = messageId;
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public ChatMessage.State getState() {
        return state;
    }

    public void setState(ChatMessage.State state) {
        this.state = state;
    }
}
