/*
 * Forwards a read acknowledgement for a list of chat messages to the protocol held by the
 * connection token. The class is a static helper and cannot be instantiated.
 */
package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

public class AcknowledgeMessageUseCase {

    private AcknowledgeMessageUseCase() {
    }

    public static void sendRead(@Nonnull ConnectionToken connectionToken,
                                @Nonnull List<ChatMessage> messages,
                                @Nonnull AcknowledgementListener listener) throws IOException {
        connectionToken.getProtocol().sendRead(messages, listener);
    }
}
