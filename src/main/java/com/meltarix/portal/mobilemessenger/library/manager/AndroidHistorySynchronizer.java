/*
 * Extends HistorySynchronizer so that history sync results reach subscribers through the default
 * greenrobot EventBus. For a conversation sync and for a full sync, the superclass handling runs
 * first and the matching event is posted after it returns. Stored messages are only forwarded as a
 * HistoryMessagesStored event.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.history.HistorySynchronizer;
import com.meltarix.portal.mobilemessenger.library.events.HistoryConversationsUpdatedEvent;
import com.meltarix.portal.mobilemessenger.library.events.HistoryMessagesStored;
import com.meltarix.portal.mobilemessenger.library.events.HistorySyncCompleteEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class AndroidHistorySynchronizer extends HistorySynchronizer {
    public AndroidHistorySynchronizer(DatabaseConnection<CursorLoader, Cursor> dataProvider, boolean verbose) {
        super(dataProvider, verbose);
    }

    @Override
    public void conversationSyncDone(boolean updatedData) {
        // Superclass handling completes before the event is posted, so subscribers react after it.
        super.conversationSyncDone(updatedData);
        EventBus.getDefault().post(new HistoryConversationsUpdatedEvent(updatedData));
    }

    @Override
    public void fullSyncDone(HistoryManager.CatchUpState state) {
        super.fullSyncDone(state);
        EventBus.getDefault().post(new HistorySyncCompleteEvent());
    }

    @Override
    public void notifyMessagesStored(List<ChatMessage> chatMessages) {
        // The superclass is not called here; subscribers receive the same list instance.
        EventBus.getDefault().post(new HistoryMessagesStored(chatMessages));
    }
}
