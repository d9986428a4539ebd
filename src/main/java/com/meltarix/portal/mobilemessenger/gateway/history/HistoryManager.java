package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.protocol.HistoryResultMessage;
import com.meltarix.portal.mobilemessenger.protocol.MessageProcessorPlugin;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Synchronizes the server-side message history. this.myUserId is read from the backend when a history sync is
 * triggered.
 */
public class HistoryManager implements MessageProcessorPlugin {

    protected static final Logger LOG = Logger.getLogger("History");

    /**
     * The first request for a chat asks for only 10 messages. This is enough to decide whether
     * fetching more is worth it.
     */
    public static final int BATCH_SIZE_FIRST = 10;

    /**
     * Every later catch-up request for the same chat asks for 20 messages.
     */
    public static final int BATCH_SIZE = 20;

    /**
     * Holds state about a full sync in progress.
     */
    public static class CatchUpState {

        /**
         * All active queries.
         */
        final Map<HistoryQuery, UserData> queriesInProgress = new ConcurrentHashMap<HistoryQuery, UserData>();

        /**
         * All complete queries.
         */
        final List<UserData> queriesCompleted = new CopyOnWriteArrayList<UserData>();

        /**
         * Millis when this catch-up started.
         */
        final long startTime;

        /**
         * The result to the conversations query triggering this users catch-up.
         */
        final HistoryQueryResult conversationsResult;

        CatchUpState(long startTime, HistoryQueryResult conversationsResult) {
            this.startTime = startTime;
            this.conversationsResult = conversationsResult;
        }

        /**
         * Moves the query's user data from in-progress to completed. An untracked query only logs
         * a warning, so calling this twice for the same query is harmless.
         */
        void completedQuery(HistoryQuery query) {
            UserData data = queriesInProgress.remove(query);
            if (data != null) {
                queriesCompleted.add(data);
            } else {
                LOG.warning("Query not tracked: " + query.getQueryId());
            }
        }
    }

    /**
     * Per-chat state that follows one chat across its history requests. syncState stays null until
     * the first batch is handled. callback is set only for before-requests.
     */
    static class UserData {
        Chat chat;
        String userId;
        HistorySynchronizer.SyncState syncState;

        // input data
        Callback<Integer, Exception> callback;
    }

    /**
     * Backend connection.
     */
    private final HistoryBackend backend;

    /**
     * Synchronizer to call for extended operations.
     */
    private final HistorySynchronizer synchronizer;

    /**
     * The user ID the history manager is running on behalf.
     */
    private String myUserId;

    private final Runnable fullSyncDoneRunnable;

    /**
     * Enables debug mode or not.
     */
    private final boolean debug;

    public HistoryManager(HistoryBackend backend, HistorySynchronizer synchronizer, Runnable fullSyncDoneRunnable,
                          boolean debug) {
        this.backend = backend;
        this.synchronizer = synchronizer;
        this.fullSyncDoneRunnable = fullSyncDoneRunnable;
        this.debug = debug;
    }

    /**
     * Triggers a full sync of conversation history, catching up from the last point when we left off.  The first
     * batch fetched for a chat is smaller than the following ones.
     * <p/>
     * On completion, the full-sync-done runnable is run.
     */
    public void triggerHistorySync() {
        // read connection data
        myUserId = backend.getUserId();

        if (myUserId != null) {
            logDebug("Triggering history sync...");
            requestUpdatedConversationsForCatchUp();
        } else {
            LOG.warning("No user ID available at the moment, won't sync now");
        }
    }

    @Override
    public boolean offerMessage(RawMessage message) {
        return backend.offerMessage(message);
    }

    /**
     * Requests history messages for a certain user ID before a certain archive ID.
     *
     * @param userId     The JID of the user to query for.
     * @param chatType   The type of the chat.
     * @param archiveId  The archive ID to query for before messages.
     * @param maxResults The maximum number of results.
     * @param callback   Receives the number of stored messages.
     */
    public void requestMessagesBefore(final String userId, final String chatType, final String archiveId, final int maxResults, final Callback<Integer, Exception> callback) {
        HistoryQuery historyQuery = new HistoryQuery();
        historyQuery.setMaxResults(Integer.valueOf(maxResults));
        historyQuery.setWith(userId);
        historyQuery.setBeforeArchiveId(archiveId);

        logDebug("Requesting history messages for " + userId + " before " + archiveId + "...");

        // Create chat in database now, if it does not exist
        final Chat chat = synchronizer.getOrCreateChat(userId, chatType);

        final UserData userData = new UserData();
        userData.chat = chat;
        userData.userId = userId;
        userData.callback = callback;

        try {
            backend.queryHistory(historyQuery, new Callback<HistoryQueryResult, Exception>() {
                @Override
                public void onSuccess(HistoryQueryResult result) {
                    handleBeforeBatchComplete(userData, result);
                }

                @Override
                public void onError(Exception exception) {
                    callback.onError(exception);
                }
            });
        } catch (Exception ex) {
            // The stack trace is logged only in debug mode.
            LOG.log(Level.WARNING, "Could not request history before", debug ? ex : null);
            // When queryHistory throws, no asynchronous callback is expected, so the caller is
            // notified here.
            callback.onError(ex);
        }
    }

    private void handleBeforeBatchComplete(final UserData userData, final HistoryQueryResult result) {
        long start = System.currentTimeMillis();

        // A one-element array carries the stored list out of the Runnable. It relies on runInTx
        // having run the Runnable before it returns; otherwise element 0 is still null below.
        final List<ChatMessage>[] storedMessagesHolder = new List[1];

        // Had to put messages storing into a runnable since stored messages list needs to
        // be passed out. Problem: Runnable can't have return value.
        synchronizer.runInTx(new Runnable() {
            @Override
            public void run() {
                storedMessagesHolder[0] = handleBatchCompleteCommon(userData, result);
                synchronizer.updateForBeforeSyncWindow(userData.syncState, result);
            }
        });
        if (debug) {
            long time = System.currentTimeMillis() - start;

            // syncState is never null here, because handleBatchCompleteCommon creates it inside
            // the transaction.
            LOG.info("Before-batch TX finished in " + time + " ms with " + userData.syncState.countMessagesStored + " messages");
        }

        if (!storedMessagesHolder[0].isEmpty()) {
            synchronizer.notifyMessagesStored(storedMessagesHolder[0]);
        }

        // Notify caller about completion
        if (userData.callback != null) {
            userData.callback.onSuccess(userData.syncState.countMessagesStored);
        }
    }

    /**
     * Requests updated conversations that should be caught up.
     */
    private void requestUpdatedConversationsForCatchUp() {
        final long startTime = System.currentTimeMillis();

        HistoryQuery historyQuery = new HistoryQuery();

        // A null archive ID leaves the lower bound unset, so all conversations are requested.
        String afterArchiveId = synchronizer.getLastConversationSyncArchiveId();
        historyQuery.setAfterArchiveId(afterArchiveId);
        try {
            backend.queryHistory(historyQuery, new Callback<HistoryQueryResult, Exception>() {
                @Override
                public void onSuccess(HistoryQueryResult result) {
                    handleUpdatedConversationResultForCatchUp(startTime, result);
                }

                @Override
                public void onError(Exception exception) {
                    LOG.log(Level.INFO, "Could not query history for updated conversations", debug ? exception : null);
                }
            });
            logDebug("Requested all conversations" + (afterArchiveId != null ? " after " + afterArchiveId : ""));
        } catch (NoConnectionException ex) {
            LOG.log(Level.SEVERE, "Could not request history", ex);
        }
    }

    /**
     * Prepares every message outside the transaction, then updates all chats inside one
     * transaction. This keeps long-running work such as downloads out of the transaction. Each
     * chat with a name gets a fresh per-user catch-up request.
     */
    void handleUpdatedConversationResultForCatchUp(final long startTime, final HistoryQueryResult result) {
        final CatchUpState catchUpState = new CatchUpState(startTime, result);

        final List<HistoryResultMessage> messages = result.getMessages();
        final List<UserData> requestsToMake = new ArrayList<UserData>();
        final List<ChatMessage> storedMessages = new ArrayList<ChatMessage>();

        // first step: prepare
        for (HistoryResultMessage message : messages) {
            backend.prepareBeforeHistoryDbTx(message);
        }

        long start = System.currentTimeMillis();

        // second step: update chats and fill requestsToMake
        synchronizer.runInTx(new Runnable() {
            @Override
            public void run() {
                for (HistoryResultMessage message : messages) {
                    final String chatName = message.getChatName();

                    if (chatName != null) {
                        // Messages with a chat name must also carry a chat type.
                        final Chat chat = synchronizer.getOrCreateChat(chatName, message.getChatType().getString());

                        // Process messages from conversations but don't add them to any sync state
                        if (processMessage(message)) {
                            storedMessages.add(message.getChatMessage());
                        }

                        // No syncState and no callback here, so the first request for this chat
                        // uses BATCH_SIZE_FIRST and has no before-ID.
                        UserData userData = new UserData();
                        userData.chat = chat;
                        userData.userId = chatName;
                        requestsToMake.add(userData);
                    } else {
                        LOG.warning("Ignoring message without chat name: " + message);
                    }
                }
            }
        });

        if (debug) {
            long time = System.currentTimeMillis() - start;

            LOG.info("Conversations TX finished in " + time + " ms");
        }

        if (!storedMessages.isEmpty()) {
            synchronizer.notifyMessagesStored(storedMessages);
        }

        // Now start requesting messages from the users
        // Only proceed when still connected
        if (!requestsToMake.isEmpty()) {
            // When disconnected, or when no chat had a name, no per-user query is tracked for this
            // catch-up, so handleCatchUpComplete is not reached from it.
            if (backend.isConnected()) {
                for (UserData data : requestsToMake) {
                    requestUserMessagesForCatchUp(catchUpState, data);
                }
            } else {
                logDebug("No connected anymore, won't request history messages for user");
            }
        }

        // Report this conversation catch-up has updates
        boolean hasUpdates = !messages.isEmpty();

        logDebug("History conversation sync has updated data: " + hasUpdates);

        synchronizer.conversationSyncDone(hasUpdates);
    }

    private void requestUserMessagesForCatchUp(final CatchUpState catchUpState, final UserData userData) {
        final HistoryQuery historyQuery = new HistoryQuery();

        // syncState is null only before the first batch. For example, the first request asks for
        // 10 messages, and every later one asks for 20 before the oldest stored message.
        int maxResults = (userData.syncState != null) ? BATCH_SIZE : BATCH_SIZE_FIRST;

        // First time: request only a few messages to decide whether more should be
        // fetched at all
        historyQuery.setMaxResults(Integer.valueOf(maxResults));
        historyQuery.setWith(userData.userId);

        String baseLogMsg = "Requesting " + maxResults + " history messages for " + userData.userId;

        // If existing sync state, fetch new messages before the currently first known
        if (userData.syncState != null && userData.syncState.oldestMessage != null) {
            String beforeArchiveId = userData.syncState.oldestMessage.getArchiveId();

            historyQuery.setBeforeArchiveId(beforeArchiveId);

            logDebug(baseLogMsg + " before " + beforeArchiveId + "...");
        } else {
            logDebug(baseLogMsg + "...");
        }

        // Registered before sending, so that a callback firing before queryHistory returns still
        // finds the query.
        catchUpState.queriesInProgress.put(historyQuery, userData);

        try {
            backend.queryHistory(historyQuery, new Callback<HistoryQueryResult, Exception>() {
                @Override
                public void onSuccess(HistoryQueryResult result) {
                    // The query is removed before the completion check below, so it does not count
                    // as still in progress.
                    catchUpState.completedQuery(historyQuery);
                    handleCatchUpBatchComplete(catchUpState, userData, result);
                }

                @Override
                public void onError(Exception exception) {
                    // A failed query is also removed, so it cannot hold back completion. That chat
                    // is not requested again in this catch-up.
                    catchUpState.completedQuery(historyQuery);
                    LOG.log(Level.INFO, "Query history for a user failed", debug ? exception : null);
                    if (catchUpState.queriesInProgress.isEmpty()) {
                        handleCatchUpComplete(catchUpState);
                    }
                }
            });
        } catch (NoConnectionException ex) {
            catchUpState.completedQuery(historyQuery);
            LOG.log(Level.SEVERE, "Could not request history with user", ex);
        }
    }

    private void handleCatchUpBatchComplete(final CatchUpState catchUpState, final UserData userData, final HistoryQueryResult result) {
        long start = System.currentTimeMillis();

        final List<ChatMessage>[] storedMessagesHolder = new List[1];

        // Had to put messages storing into a runnable since stored messages list needs to
        // be passed out. Problem: Runnable can't have return value.
        synchronizer.runInTx(new Runnable() {
            @Override
            public void run() {
                storedMessagesHolder[0] = handleBatchCompleteCommon(userData, result);
                synchronizer.updateForCatchingUp(userData.syncState, result);
            }
        });
        if (debug) {
            long time = System.currentTimeMillis() - start;

            LOG.info("CatchUp-batch TX finished in " + time + " ms with " + userData.syncState.countMessagesStored + " messages");
        }

        if (!storedMessagesHolder[0].isEmpty()) {
            synchronizer.notifyMessagesStored(storedMessagesHolder[0]);
        }

        // The catch-up is finished only when every query still in progress belongs to a chat that
        // already has a sync state and has finished its attempt. A pending first batch (null
        // syncState) keeps it open.
        if (userData.syncState.isCatchUpAttemptDone()) {
            boolean catchUpFinished = catchUpState.queriesInProgress.isEmpty();

            for (UserData queryInProgress : catchUpState.queriesInProgress.values()) {
                if (queryInProgress.syncState == null || !queryInProgress.syncState.isCatchUpAttemptDone()) {
                    catchUpFinished = false;
                    break;
                }
            }

            // Check if all catch-up queries have been performed
            if (catchUpFinished) {
                handleCatchUpComplete(catchUpState);
            }
        } else {
            // Need to submit another query
            requestUserMessagesForCatchUp(catchUpState, userData);
        }
    }

    /**
     * fullSyncDoneRunnable is optional and runs before the synchronizer is told that the full sync
     * is done.
     */
    private void handleCatchUpComplete(CatchUpState catchUpState) {
        if (fullSyncDoneRunnable != null) {
            fullSyncDoneRunnable.run();
        }

        synchronizer.fullSyncDone(catchUpState);
    }

    /**
     * @param userData Userdata as filled from the users' database entity.
     * @param result   The query result.
     * @return List of messages that have been stored. Never <code>null</code>.
     */
    private List<ChatMessage> handleBatchCompleteCommon(UserData userData, HistoryQueryResult result) {
        // Init sync state, if not provided
        if (userData.chat == null) {
            // Sync state is tied to a chat, so a batch cannot be handled without one.
            throw new IllegalStateException("No chat available");
        }
        if (userData.syncState == null) {
            // myUserId is the value read at the last triggerHistorySync and stays null until that
            // has run.
            userData.syncState = synchronizer.startSyncMessages(myUserId, userData.chat);
        }

        // All messages are provided in ASC order, so when storing and counting
        // process them in reversed order.
        List<ChatMessage> storedMessages = new ArrayList<ChatMessage>();
        List<HistoryResultMessage> messages = result.getMessages();
        // Results arrive oldest first and are processed newest first. For example, [a, b, c] is
        // stored as c, b, a, and the returned list has the same order.
        for (int i = messages.size() - 1; i >= 0; --i) {
            HistoryResultMessage message = messages.get(i);

            // Try to process the message
            if (processMessage(message)) {
                // Store the data for counting
                userData.syncState.countMessagesStored++;

                userData.syncState.storedMessages.add(message.getChatMessage());

                storedMessages.add(message.getChatMessage());
            }
        }

        // Handle batch complete
        boolean lastResultReached = Boolean.TRUE.equals(result.getLastPage());

        logDebug("Message batch complete for " + userData.userId + ", size=" + messages.size() + ", lastResultReached=" + lastResultReached);

        userData.syncState.setLastResultReached(lastResultReached);

        return storedMessages;
    }

    /**
     * A message counts as stored only when a plug-in consumed it and reported that it stored the
     * chat message.
     */
    private boolean processMessage(HistoryResultMessage historyResultMessage) {
        boolean consumed = backend.forwardMessageToPlugins(historyResultMessage);

        boolean isStored = false;

        if (consumed) {
            isStored = historyResultMessage.isChatMessageStoredByPlugin();
        } else {
            logDebug("Message from history was not consumed by any plug-in: " + historyResultMessage);
        }

        return isStored;
    }

    /**
     * Internal helper. Only logs if debug is enabled.
     */
    private void logDebug(String msg) {
        if (debug) {
            LOG.info(msg);
        }
    }
}
