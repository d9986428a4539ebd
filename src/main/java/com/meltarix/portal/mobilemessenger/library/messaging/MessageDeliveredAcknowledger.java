/*
 * Acknowledges pending deliveries at once with the caller's protocol. If that fails with an
 * IOException, it schedules a one-off MessageDeliveredAcknowledgeTaskService run to retry in the
 * background.
 */
package com.meltarix.portal.mobilemessenger.library.messaging;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageAcknowledger;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import java.io.IOException;

import javax.inject.Inject;

public class MessageDeliveredAcknowledger implements MessageAcknowledger {

    private static final String LOG_TAG = "MessageDeliveredAcknowledger";

    /**
     * Bounds of the retry window passed to setExecutionWindow, which takes seconds: the task may
     * run from right away up to five seconds after scheduling.
     */
    private static final long EXECUTION_WINDOW_DELAY_START = 0;
    private static final long EXECUTION_WINDOW_DELAY_END = 5;
    private final GcmNetworkManager gcmNetworkManager;
    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    @Inject
    public MessageDeliveredAcknowledger(@NonNull final GcmNetworkManager gcmNetworkManager,
                                        @NonNull final DatabaseConnection<CursorLoader, Cursor> databaseConnection) {

        this.gcmNetworkManager = gcmNetworkManager;
        this.databaseConnection = databaseConnection;
    }

    @Override
    public void acknowledgePending(final Protocol protocol) {
        try {
            new MessageDeliveredAcknowledgementLogic(protocol,
                    databaseConnection).acknowledgePendingMessages();
        } catch (IOException e) {
            LogUtils.e(LOG_TAG, e.getLocalizedMessage(), e);
            // Only an IOException leads to a retry; other exceptions reach the caller without
            // anything being scheduled.
            gcmNetworkManager.schedule(createTask());
        }
    }

    private OneoffTask createTask() {
        // Targets MessageDeliveredAcknowledgeTaskService under its TAG and runs only when the
        // network is connected.
        return new OneoffTask.Builder()
                .setService(MessageDeliveredAcknowledgeTaskService.class)
                .setTag(MessageDeliveredAcknowledgeTaskService.TAG)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setExecutionWindow(EXECUTION_WINDOW_DELAY_START, EXECUTION_WINDOW_DELAY_END)
                .build();
    }
}
