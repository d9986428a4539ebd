package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.protocol.HistoryResultMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects results according to a given history query.
 */
public class HistoryResultCollector {

    private final HistoryQuery query;

    private HistoryQueryResult queryResult;

    private final List<HistoryResultMessage> results;

    private boolean complete;

    private Chat chat;

    public HistoryResultCollector(HistoryQuery query) {
        this.query = query;
        this.results = new ArrayList<HistoryResultMessage>();
    }

    /**
     * Handles a result set which arrived after all result messages.
     *
     * @param result The result to handle.
     * @return <code>true</code> if handling the result set provided all result messages before. If not, you must
     * explicitly call {@link #isComplete()} after processing all result messages.
     */
    public synchronized boolean handleResultSet(HistoryQueryResult result) {
        // The result set may arrive before all of its messages. It completes the collector only if
        // its last archive ID has already been collected.
        queryResult = result;
        boolean isComplete = isComplete();
        if (isComplete) {
            queryResult.setMessages(results);
        }
        return isComplete;
    }

    /**
     * Feeds the collector with a result message.
     *
     * @param result The result to handle.
     * @return <code>true</code> if the query has received all results by now.
     */
    public synchronized boolean handleResultMessage(HistoryResultMessage result) {
        // Messages for other queries are ignored, but completion is still re-checked. The query
        // must have a non-null query ID.
        if (query.getQueryId().equals(result.getQueryId())) {
            results.add(result);
        }

        boolean isComplete = isComplete();
        if (isComplete) {
            // queryResult is non-null here, because completion requires a result set. The
            // collector's own list is handed over, so later matching messages still land in it.
            queryResult.setMessages(results);
        }
        return isComplete;
    }

    /**
     * @return <code>true</code> if the current query is complete, <code>false</code> else.
     */
    public synchronized boolean isComplete() {
        // Once complete, the collector stays complete.
        if (complete) {
            return true;
        }

        if (queryResult != null) {
            String last = queryResult.getLastArchiveId();
            // A null last archive ID marks an empty result, which is complete as soon as the
            // result set arrives.
            if (last == null || hasResult(last)) {
                complete = true;
                return true;
            }
        }

        return false;
    }

    private boolean hasResult(String id) {
        if (id != null) {
            for (HistoryResultMessage result : results) {
                if (id.equals(result.getArchiveId())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * @return the query result associated with this collector, or {@code null} if not there yet.
     */
    public HistoryQueryResult getQueryResult() {
        return queryResult;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public Chat getChat() {
        return chat;
    }

    /**
     * @return the number of individual results.
     */
    public int getSize() {
        return results.size();
    }

    public String getLastArchiveId() {
        return queryResult != null ? queryResult.getLastArchiveId() : null;
    }
}
