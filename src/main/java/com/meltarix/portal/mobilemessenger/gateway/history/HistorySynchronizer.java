/*
 * Tracks the history synchronization of one chat against the chat's stored synchronization window,
 * which is an oldest and a newest archive ID with their times, and writes that window back through
 * the database connection. A caller gets a SyncState from startSyncMessages, which snapshots the
 * chat's window IDs. It then passes each server query result to updateForBeforeSyncWindow or
 * updateForCatchingUp. Both fold the result into the state's oldest and newest messages and change
 * the chat only while the stored chat still holds the snapshotted window. fullSyncDone adds up the
 * per-conversation states and stores them as a history log entry.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.HistoryLogEntry;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.protocol.HistoryResultMessage;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class HistorySynchronizer {

	/**
	 * Mutable per-chat progress; its fields are package-visible so the synchronizer reads and
	 * updates them directly between query results.
	 */
	public static class SyncState {
		public final List<ChatMessage> storedMessages = new CopyOnWriteArrayList<>();
		/**
		 * Window IDs as loaded at construction. prepareChatForUpdate compares them with a freshly
		 * refreshed chat to detect another synchronization that moved the window in the meantime.
		 */
		final String originalOldestArchiveId;
		final String originalNewestArchiveId;
		HistoryResultMessage newestMessage;
		HistoryResultMessage oldestMessage;
		/**
		 * Set only when a received message carries the matching original archive ID, meaning
		 * results have reached back to that edge of the old window.
		 */
		HistoryResultMessage originalNewestMessage;
		HistoryResultMessage originalOldestMessage;
		int countMessagesStored; // how many messages have been stored
		boolean synchronizationWindowWasReset;
		boolean lastResultReached; // no more messages from the server

		final String myUserId;
		final Chat chat;

		public SyncState(String myUserId, Chat chat) {
			if (chat == null || chat.getName() == null) {
				throw new IllegalArgumentException("Chat and its name may not be null: " + chat);
			}
			if (myUserId == null) {
				throw new IllegalArgumentException("User ID may not be null: " + chat);
			}
			this.originalOldestArchiveId = chat.getSyncOldestArchiveId();
			this.originalNewestArchiveId = chat.getSyncNewestArchiveId();

			this.myUserId = myUserId;
			this.chat = chat;
		}

		public void setLastResultReached(boolean lastResultReached) {
			this.lastResultReached = lastResultReached;
		}

		/**
		 * Caught up when the old newest message has been received again, or when the chat had no
		 * newest edge yet and the server reported no further results.
		 */
		public boolean hasCatchedUp() {
			return (originalNewestMessage != null) || (originalNewestArchiveId == null && lastResultReached);
		}

		/**
		 * Method that indicates if catch up was done and further queries for catch up can be stopped.
		 *
		 * @return true if done with catch up (no matter if complete or not)
		 */
		public boolean isCatchUpAttemptDone() {
			// Without catch-up and below the limit, the attempt continues unless the server has no
			// more results; in that case it ends with a warning, since the old window was never
			// reached.
			if (!hasCatchedUp() && !hasReachedCatchUpLimit()) {
				if (lastResultReached) {
					LOG.warning("Last query result reached without having catched up");
				} else {
					return false;
				}
			}
			return true;
		}

		public boolean hasReachedCatchUpLimit() {
			// Strictly greater, so with a limit of 150 a count of 150 keeps going and 151 stops.
			return countMessagesStored > CATCH_UP_MESSAGE_LIMIT;
		}
	}

	protected static final Logger LOG = Logger.getLogger("History");

	static final int CATCH_UP_MESSAGE_LIMIT = 150;

	private final DatabaseConnection databaseConnection;
	private final boolean debug;

	public HistorySynchronizer(DatabaseConnection databaseConnection, boolean debug) {
		this.debug = debug;
		this.databaseConnection = databaseConnection;
	}

	public void runInTx(Runnable runnable) {
		databaseConnection.runInTx(runnable);
	}

	/**
	 * Returns the archive ID of the last conversation sync or null.
	 *
	 * @return last archive ID or null.
	 */
	public String getLastConversationSyncArchiveId() {
		// The message lookup below only drives an info log; the returned ID is the log entry's ID
		// whether or not a chat message matches it.
		String lastArchiveId = null;
		final HistoryLogEntry historyLogEntry = databaseConnection.loadLatestHistoryLogEntry(true);
		if (historyLogEntry != null) {
			lastArchiveId = historyLogEntry.getLastArchiveId();
		}
		if (lastArchiveId != null) {
			ChatMessage lastMessage = databaseConnection.loadMessageByArchiveId(lastArchiveId);
			if (lastMessage == null) {
				LOG.info("Last message is not a chat message");
			}
		}
		return lastArchiveId;
	}

	public SyncState startSyncMessages(String myUserId, Chat chat) {
		return new SyncState(myUserId, chat);
	}

	/**
	 * Used for queries older than the window: passing true makes checkUpdateChat move the oldest
	 * edge to the oldest received message even when the original oldest message was not seen.
	 */
	public void updateForBeforeSyncWindow(SyncState syncState, HistoryQueryResult historyQueryResult) {
		updateState(syncState, historyQueryResult);
		final Chat chat = prepareChatForUpdate(syncState);
		if (chat != null) {
			checkUpdateChat(syncState, chat, true);
		}
	}

	public void updateForCatchingUp(SyncState syncState, HistoryQueryResult historyQueryResult) {
		updateState(syncState, historyQueryResult);
		if (syncState.hasCatchedUp()) {
			// The original newest message has been reached again.
			final Chat chat = prepareChatForUpdate(syncState);
			if (chat != null) {
				checkUpdateChat(syncState, chat, false);
			}
		} else if (syncState.countMessagesStored > CATCH_UP_MESSAGE_LIMIT
			|| syncState.lastResultReached) {
			// Catch-up limit exceeded or no more results: move the synchronization window to what was received.
			adjustSynchronizationWindowToState(syncState);
		}
	}

	/**
	 * Replaces the whole window with the span actually received, because catch-up ended without
	 * reaching the old newest message. Nothing changes if the chat was concurrently modified or no
	 * message was ever received.
	 */
	private void adjustSynchronizationWindowToState(SyncState syncState) {
		final Chat chat = prepareChatForUpdate(syncState);
		if (chat == null || syncState.oldestMessage == null || syncState.newestMessage == null) {
			logDebug("Did not update to new synchronization window");
			return;
		}

		syncState.synchronizationWindowWasReset = true;

		// Drops stored messages older than the new oldest edge, so kept messages fall only inside
		// the new window.
		databaseConnection.deleteAllMessagesBeforeServertime(syncState.chat.getId(), syncState.oldestMessage.getTime());
		chat.setSyncOldestArchiveId(syncState.oldestMessage.getArchiveId());
		chat.setSyncOldestTime(syncState.oldestMessage.getTime());

		chat.setSyncNewestArchiveId(syncState.newestMessage.getArchiveId());
		chat.setSyncNewestTime(syncState.newestMessage.getTime());

		databaseConnection.updateChat(chat);
		// Logs both edges, since both were replaced.
		checkLogNewTimestampSet(syncState, chat, false);
		checkLogNewTimestampSet(syncState, chat, true);
	}

	/**
	 * An empty result leaves the state unchanged; otherwise every message is checked against both
	 * original edge IDs.
	 */
	private void updateState(SyncState syncState, HistoryQueryResult historyQueryResult) {
		List<HistoryResultMessage> resultMessages = historyQueryResult.getMessages();
		if (!resultMessages.isEmpty()) {
			updateOldestAndNewestMessage(syncState, resultMessages);

			for (HistoryResultMessage resultMessage : resultMessages) {
				if (syncState.originalNewestArchiveId != null && syncState.originalNewestArchiveId.equals(resultMessage.getArchiveId())) {
					syncState.originalNewestMessage = resultMessage;
				}
				if (syncState.originalOldestArchiveId != null && syncState.originalOldestArchiveId.equals(resultMessage.getArchiveId())) {
					syncState.originalOldestMessage = resultMessage;
				}
			}
		}
	}

	/**
	 * Expects results ordered newest first: index 0 is the newest and the last element the oldest.
	 * It throws on non-positive or reversed times. Example: state newest at time 1000 and query
	 * newest at 1200 replaces the newest; state oldest at 950 and query oldest at 900 replaces the
	 * oldest. Equal times also replace.
	 */
	private void updateOldestAndNewestMessage(SyncState syncState, List<HistoryResultMessage> resultMessages) {
		final HistoryResultMessage queryNewestMessage = resultMessages.get(0);
		final HistoryResultMessage queryOldestMessage = resultMessages.get(resultMessages.size() - 1);
		final long queryOldestMessageTime = queryOldestMessage.getTime();
		final long queryNewestMessageTime = queryNewestMessage.getTime();
		if (queryOldestMessageTime <= 0 || queryNewestMessageTime <= 0) {
			throw new RuntimeException("Illegal message timestamp: " + queryOldestMessageTime + ", " + queryNewestMessageTime);
		}
		if (queryOldestMessageTime > queryNewestMessageTime) {
			throw new RuntimeException("Oldest message has a newer timestamp than the newest message");
		}
		if (syncState.newestMessage == null || queryNewestMessageTime >= syncState.newestMessage.getTime()) {
			syncState.newestMessage = queryNewestMessage;
		}
		if (syncState.oldestMessage == null || queryOldestMessageTime <= syncState.oldestMessage.getTime()) {
			syncState.oldestMessage = queryOldestMessage;
		}
	}

	/**
	 * Returns the refreshed chat only when both window IDs still equal the snapshot (null counting
	 * as equal to null); otherwise returns null, so callers skip their update.
	 */
	private Chat prepareChatForUpdate(SyncState syncState) {
		Chat chatFromSyncState = (Chat) databaseConnection.refresh(syncState.chat);
		if (chatFromSyncState == null) {
			LOG.severe("Cannot sync chat, refresh failed");
			return null;
		}
		if (equalStringsNullable(syncState.originalOldestArchiveId, chatFromSyncState.getSyncOldestArchiveId())
			&& equalStringsNullable(syncState.originalNewestArchiveId, chatFromSyncState.getSyncNewestArchiveId())) {
			return chatFromSyncState;
		}
		LOG.warning("Concurrent synchronization detected, won't finish this one. Oldest: " + syncState.originalOldestArchiveId + " vs. " + chatFromSyncState.getSyncOldestTime()
			+ " Newest: " + syncState.originalNewestArchiveId + " vs. " + chatFromSyncState.getSyncNewestTime());
		return null;
	}

	boolean equalStringsNullable(String string1, String string2) {
		// Null-safe equality; both operands are side-effect free, so the non-short-circuit
		// operator gives the same result as a short-circuit one.
		return (string1 == null && string2 == null) | (string1 != null && string1.equals(string2));
	}

	/**
	 * Moves each window edge only when there is a reason, sets the oldest-complete flag once the
	 * server runs out of results, and writes the chat only if something changed.
	 */
	private void checkUpdateChat(SyncState syncState, Chat chat, boolean beforeSyncWindow) {

		boolean updateRequired = false;

		// Example: the original newest ID is A, and a result lists B first and A later. Then
		// originalNewestMessage is A and newestMessage is B; being different objects, the edge
		// moves to B. If A itself is the newest received, the edge stays. Without a prior newest
		// edge, any newest message is taken.
		if (syncState.newestMessage != null
			&& (syncState.originalNewestArchiveId == null
			|| (syncState.originalNewestMessage != null && syncState.originalNewestMessage != syncState.newestMessage))) {
			chat.setSyncNewestTime(syncState.newestMessage.getTime());
			chat.setSyncNewestArchiveId(syncState.newestMessage.getArchiveId());
			updateRequired = true;
			checkLogNewTimestampSet(syncState, chat, true);
		}

		if (syncState.oldestMessage != null
			&& (beforeSyncWindow
			|| syncState.originalOldestArchiveId == null
			|| (syncState.originalOldestMessage != null && syncState.originalOldestMessage != syncState.oldestMessage))) {
			chat.setSyncOldestTime(syncState.oldestMessage.getTime());
			chat.setSyncOldestArchiveId(syncState.oldestMessage.getArchiveId());
			updateRequired = true;
			checkLogNewTimestampSet(syncState, chat, false);
		}

		// Once set, the flag is not cleared here, so the conversation stays marked as fully
		// loaded.
		if (syncState.lastResultReached && !chat.getSyncOldestComplete()) {
			chat.setSyncOldestComplete(true);
			logDebug("Reached end of conversation with " + chat.getTitle());
			updateRequired = true;
		}

		if (updateRequired) {
			databaseConnection.updateChat(chat);
		}
	}

	public void notifyMessagesStored(List<ChatMessage> storedMessages) {
		// no-op
	}

	/**
	 * Only logs, and only in debug mode; newestIsTrue selects which edge is reported.
	 */
	private void checkLogNewTimestampSet(SyncState syncState, Chat chat, boolean newestIsTrue) {
		if (debug) {
			final String oldArchiveId = newestIsTrue ? syncState.originalNewestArchiveId : syncState.originalOldestArchiveId;
			final String newDate = new Date((newestIsTrue ? chat.getSyncNewestTime() : chat.getSyncOldestTime())).toString();
			final String newArchiveId = newestIsTrue ? chat.getSyncNewestArchiveId() : chat.getSyncOldestArchiveId();

			LOG.info("Setting " + (newestIsTrue ? "newest" : "oldest") + " history archive ID for \"" + chat.getTitle()
				+ "\" to " + newArchiveId + " (old: " + oldArchiveId + ") with timestamp " + newDate);
		}
	}

	public void conversationSyncDone(boolean updatedData) {
		// no-op
	}

	/**
	 * Sums stored counts over all completed conversations and looks for a conversation whose
	 * newest message carries the overall last archive ID, to record its server time.
	 */
	public void fullSyncDone(HistoryManager.CatchUpState catchUpState) {
		String lastArchiveId = catchUpState.conversationsResult.getLastArchiveId();
		int countMessagesStored = 0;
		HistoryResultMessage latestMessage = null;

		for (HistoryManager.UserData userData : catchUpState.queriesCompleted) {
			countMessagesStored += userData.syncState.countMessagesStored;

			HistoryResultMessage testLatestMessage = userData.syncState.newestMessage;
			if (testLatestMessage != null && lastArchiveId.equals(testLatestMessage.getArchiveId())) {
				latestMessage = testLatestMessage;
			}
		}

		final long now = System.currentTimeMillis();
		final long duration = now - catchUpState.startTime;
		String msg = "History catched up. " + duration + "ms, "
			+ catchUpState.queriesCompleted.size() + " conversations, " + countMessagesStored + " messages";
		if (debug) {
			msg += ", lastArchiveId: " + lastArchiveId;
			if (latestMessage != null) {
				msg += ", msgdate: " + latestMessage.getDate();
			}
		}
		LOG.info(msg);

		HistoryLogEntry historyLogEntry = new HistoryLogEntry();
		historyLogEntry.setLastArchiveId(lastArchiveId);
		historyLogEntry.setDuration(duration);
		historyLogEntry.setClientTimestamp(now);
		historyLogEntry.setMessagesStored(countMessagesStored);
		// The server timestamp stays unset when no completed conversation's newest message matches
		// the last archive ID.
		if (latestMessage != null) {
			historyLogEntry.setServerTimestamp(latestMessage.getTime());
		}
		databaseConnection.storeHistoryLogEntry(historyLogEntry);

	}

	public Chat getOrCreateChat(String user, String chatType) {
		return databaseConnection.loadChat(user, chatType, true);
	}

	private void logDebug(String msg) {
		if (debug) {
			LOG.info(msg);
		}
	}

}
