package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.protocol.HistoryResultMessage;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;

/**
 * Defines the backend interface for the history manager.
 */
public interface HistoryBackend {
    /**
     * @return true if currently connected, otherwise false.
     */
    boolean isConnected();

    /**
     * @return the JID of the user, or <code>null</code> if not available.
     */
    String getUserId();

    /**
     * Offers a message to all running plug-ins in order to transform it into a higher-level object.
     *
     * @param message The raw message to offer.
     * @return <code>true</code> if message was consumed and stored by one of the plug-ins, otherwise <code>false</code>.
     */
    boolean offerMessage(RawMessage message);

    /**
     * Performs an asynchronous server-side message history query.  If it returns without exception, expect callback call
     * eventually.
     *
     * @param query    The query object.
     * @param callback The callback for results.
     * @throws com.meltarix.portal.mobilemessenger.gateway.NoConnectionException
     */
    void queryHistory(HistoryQuery query, Callback<HistoryQueryResult, Exception> callback) throws NoConnectionException;

    /**
     * Offers message to all plugins informing them to prepare for a transaction, which means long-time task beforehand,
     * such as for instance downloading images or avatars.
     *
     * @param message The message to prepare for.
     */
    void prepareBeforeHistoryDbTx(HistoryResultMessage message);

    /**
     * Offers the message to all running plug-ins to consume.
     *
     * @param historyResultMessage The message to consume.
     * @return <code>true</code> if at least one plug-in consumed this result message.
     */
    boolean forwardMessageToPlugins(HistoryResultMessage historyResultMessage);
}
