/*
 * Sends a delivery acknowledgement for each delivered but unacknowledged message the database
 * returns, then records in the database which of them went out.
 */
package com.meltarix.portal.mobilemessenger.library.messaging;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class MessageDeliveredAcknowledgementLogic {

    private static final String LOG_TAG = "MessageDeliveredAcknowledgementLogic";
    private final Protocol protocol;
    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    MessageDeliveredAcknowledgementLogic(final Protocol protocol,
                                         @NonNull final DatabaseConnection<CursorLoader, Cursor> databaseConnection) {
        this.protocol = protocol;
        this.databaseConnection = databaseConnection;
    }

    /**
     * Throws the first IOException from the protocol, but only after the messages sent so far have
     * been marked.
     */
    void acknowledgePendingMessages() throws IOException {
        final List<ChatMessage> messagesToAcknowledge;

        messagesToAcknowledge = databaseConnection.loadDeliveredUnacknowledgedMessages();

        LogUtils.d(LOG_TAG, "Messages to acknowledge: " + messagesToAcknowledge);
        // Collects only the successful sends, in send order.
        final List<ChatMessage> acknowledgedMessages = new LinkedList<>();
        try {
            for (final ChatMessage message : messagesToAcknowledge) {
                protocol.sendDeliveredAcknowledgement(message);
                acknowledgedMessages.add(message);
                LogUtils.d(LOG_TAG, "Acknowledged" + message.getMessageId() + " successfully!");

            }
            LogUtils.d(LOG_TAG, "Acknowledged all messages!");
        } finally {
            // Runs on success and on failure, so only messages whose send returned are marked.
            // With three pending and an IOException on the second, just the first is passed here
            // and the exception then propagates.
            databaseConnection.setMessagesDeliveryAcknowledged(acknowledgedMessages);
        }
    }
}
