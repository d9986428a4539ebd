package com.meltarix.portal.mobilemessenger;

import java.io.IOException;

public class SendMessageUseCase {

    private SendMessageUseCase() {
    }

    /**
     * Send a message.
     *
     * @param messageId unique messageId
     * @param to        the recipients JID
     * @param message   the message text
     */
    public static void sendMessage(ConnectionToken connectionToken, String messageId, String to, String message, String resource) throws IOException {
        // resource goes to the protocol unchanged, together with the other arguments.
        connectionToken.getProtocol().sendMessage(messageId, to, message, resource);
    }

    /**
     * Generates a unique message ID.
     *
     * @return unique ID
     */
    public static String generateUniqueMessageID(ConnectionToken connectionToken) {
        // Uses the same generator as FileExchangeUseCase.generateUniqueFileID, so message and file
        // IDs share one source.
        return connectionToken.getProtocol().generateUniqueID();
    }
}
