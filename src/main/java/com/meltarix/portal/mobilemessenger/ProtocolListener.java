/*
 * Callbacks through which a Protocol reports its connection coming up, login, going down with a
 * reason, and incoming one-to-one or group chat messages, both as ChatMessage.
 */
package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

/**
 * Connection and message events of a Protocol.
 */
public interface ProtocolListener {

    void connected();

    void loggedIn();

    void disconnected(DisconnectReason disconnectReason);

    void receivedChatMessage(ChatMessage message);

    void receivedGroupChatMessage(ChatMessage message);
}
