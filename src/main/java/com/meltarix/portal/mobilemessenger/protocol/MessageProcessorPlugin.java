package com.meltarix.portal.mobilemessenger.protocol;

/**
 * Protocol plugin offered each incoming message before the chat processing.
 */
public interface MessageProcessorPlugin {

    /**
     * @return true if the plugin consumed the message, so no other plugin sees it
     */
    boolean offerMessage(RawMessage message);
}
