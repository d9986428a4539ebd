/*
 * Runs message archive history queries and routes their results to the caller's Callback.
 * queryHistory sends a HistoryQueryIQ and registers one RequestData under both the IQ's stanza ID
 * and its query ID. Archived messages arrive separately through offerMessage, are matched by query
 * ID and fed to the request's HistoryResultCollector. The IQ reply that closes the result set
 * arrives through CallbackWrapper. Whichever of the two paths makes the collector report
 * completion removes the request and calls onSuccess, while forwardMessageToPlugins rebuilds a
 * result as an archived, delayed message for the plugins.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.ChatMessage.ChatType;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryBackend;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryQuery;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryQueryResult;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryResultCollector;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomsManager;
import com.meltarix.portal.mobilemessenger.protocol.HistoryResultMessage;
import com.meltarix.portal.mobilemessenger.protocol.MessageCategory;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;
import com.meltarix.portal.mobilemessenger.protocol.UserIdSource;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.ArchivedExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.HistoryQueryIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.HistoryQueryResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.ResultExtension;
import com.meltarix.portal.mobilemessenger.util.JidFromParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.EmptyResultIQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

public class XMPPHistoryBackend extends XMPPGenericBackend implements HistoryBackend {

	protected static final Logger LOG = Logger.getLogger("History");

	/**
	 * Requests in progress, registered under both the IQ stanza ID and the query ID.
	 */
	private final Map<String, RequestData> requestsInProgress = new ConcurrentHashMap<String, RequestData>();

	public XMPPHistoryBackend(Protocol protocol, UserIdSource userIdSource) {
		super(protocol, userIdSource);
	}

	@Override
	public void queryHistory(HistoryQuery query, Callback<HistoryQueryResult, Exception> callback) throws NoConnectionException {

		// Copies the paging bounds, the result limit and the chat partner from the query onto the
		// IQ.
		HistoryQueryIQ historyQueryIQ = new HistoryQueryIQ();
		historyQueryIQ.setBeforeArchiveId(query.getBeforeArchiveId());
		historyQueryIQ.setAfterArchiveId(query.getAfterArchiveId());
		historyQueryIQ.setMaxResults(query.getMaxResults());
		historyQueryIQ.setWith(query.getWith());
		// The IDs are only available after sending. In case the callback
		// happens before the IDs have been registered, it waits on this
		// countdown latch.
		CountDownLatch countDownLatch = new CountDownLatch(1);
		RequestData requestData = new RequestData(query, callback);
		CallbackWrapper callbackWrapper = new CallbackWrapper(requestData, countDownLatch);
		// The IQ reply can arrive on another thread before the IDs below are registered.
		// CallbackWrapper waits on the latch for it.
		// Result messages wait on this lock until both IDs are registered.
		synchronized (requestsInProgress) {
			// If sendIq throws NoConnectionException, nothing is registered, the latch is never
			// counted down and the exception reaches the caller.
			sendIq(historyQueryIQ, callbackWrapper, callbackWrapper);
			String stanzaId = historyQueryIQ.getStanzaId();
			String queryId = historyQueryIQ.getQueryId();
			// Both IDs are keys to the same request, so a null or identical pair would break
			// lookup and removal.
			verifyAssignedIds(stanzaId, queryId);
			// Stored on the query so removeRequest can later find both keys.
			query.setStanzaId(stanzaId);
			query.setQueryId(queryId);
			requestsInProgress.put(stanzaId, requestData);
			requestsInProgress.put(queryId, requestData);
		}
		// Released only after registration. A reply that arrived earlier has been waiting in
		// CallbackWrapper.processPacket, for at most one second.
		countDownLatch.countDown();

	}

	private void verifyAssignedIds(String stanzaId, String queryId) {
		if (stanzaId == null || queryId == null) {
    		throw new RuntimeException("Ids unavailable");
    	}
    	if (stanzaId.equals(queryId)) {
    		throw new RuntimeException("Ids collide");
    	}

	}

	/**
	 * Returns true only for Smack messages carrying a result extension, which are handled here;
	 * anything else returns false.
	 */
	@Override
	public boolean offerMessage(RawMessage rawMessage) {
		if (!(rawMessage.getMessage() instanceof Message)) {
			return false;
		}
		ResultExtension result = (ResultExtension)((Message)rawMessage.getMessage()).getExtension(ResultExtension.ELEMENT_NAME, ResultExtension.NAME_SPACE);
		if (result != null) {
			handleHistoryResultMessage(result);
			return true;
		} else {
			return false;
		}
	}

	private void handleHistoryResultMessage(ResultExtension result) {
		Message resultMessage = result.getMessage();
		MessageCategory messageCategory = XMPPMessageParser.probeCategory(resultMessage);
		if (debug) {
			LOG.info("History got " + messageCategory + " message: " + resultMessage.getStanzaId());
		}

		String queryId = result.getQueryId();
		RequestData requestData;
		// Uses the same lock as queryHistory, so this waits while a query is still registering its
		// IDs.
		synchronized (requestsInProgress) {
			requestData = requestsInProgress.get(queryId);
		}
		if (requestData != null) {
			ChatMessage resultChatMessage = null;
			if (messageCategory.isNoneOf(MessageCategory.KEYBLOCK)) {
				// The chat message is not parsed here
			}
			// Throws a RuntimeException when no user JID can be resolved.
			String myJid = getUserIdOrThrowRuntimeException();
			String chatName = JidFromParser.getThreadLocalInstance().getChatName(resultMessage, myJid);
			// Only groupchat messages count as group chats; every other type, including a null
			// type, becomes a one-to-one chat.
			ChatType type = Message.Type.groupchat.equals(resultMessage.getType()) ? ChatType.GROUP : ChatType.USER;
			HistoryResultMessage historyResultMessage = new HistoryResultMessage(
					queryId,
					result.getArchiveId(),
					result.getTimestamp(),
					result.getFrom(),
					resultChatMessage,
					resultMessage,
					messageCategory, type, chatName);
			// Returns true once the collector considers the query complete; until then the request
			// stays registered for more results.
			boolean complete = requestData.resultCollector.handleResultMessage(historyResultMessage);
			if (debug) {
				LOG.info("Collected " + requestData.resultCollector.getSize() + " messages for query " + queryId + "; complete: " + complete);
			}
			if (complete) {
				// Removed before the callback runs, so later results for the same query ID are
				// only logged as unmapped.
				removeRequest(requestData);
				requestData.callback.onSuccess(requestData.resultCollector.getQueryResult());
			}
		} else {
			LOG.warning("Query ID of history result could not be mapped to request: " + queryId);
		}
	}

	/**
	 * Removes both keys. Removing absent keys does nothing, so both completion paths and the error
	 * paths can call this.
	 */
	void removeRequest(RequestData data) {
		requestsInProgress.remove(data.query.getQueryId());
		requestsInProgress.remove(data.query.getStanzaId());
	}

	@Override
	public boolean forwardMessageToPlugins(HistoryResultMessage resultMessage) {
		Message message = (Message) resultMessage.getRawMessage();
		if (!message.hasExtension(ArchivedExtension.ELEMENT_NAME, ArchivedExtension.NAME_SPACE)) {
			// The archive ID and the original timestamp are added only when missing, so plugins
			// see the result like an archived, delayed message; existing extensions are kept
			// unchanged.
			message.addExtension(new ArchivedExtension(resultMessage.getArchiveId(), "dummy-by"));
		}
		if (!message.hasExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE)) {
			message.addExtension(new DelayInformation(resultMessage.getDate()));
		}
		if (message.getFrom() == null) {
			message.setFrom(resultMessage.getFrom());
		}
		RawMessage rawMessage = XMPPMessageParser.createRawMessage(message, true);
		// The cast requires protocol to be an XMPPStateMachine.
		boolean consumed = ((XMPPStateMachine)protocol).offerMessageToPlugins(rawMessage);
		// When a plugin stored the message, its ChatMessage is kept on the result and flagged as
		// already stored.
		if (consumed && (rawMessage.getChatMessageStoredByPlugin() != null)) {
			resultMessage.setChatMessage(rawMessage.getChatMessageStoredByPlugin());
			resultMessage.setChatMessageStoredByPlugin(true);
		}
		return consumed;
	}

	@Override
	public void prepareBeforeHistoryDbTx(HistoryResultMessage message) {
		// Load the room members of group chats before the database transaction
		if (message.getChatType() == ChatType.GROUP) {
			RoomsManager roomsManager = this.protocol.getPlugin(RoomsManager.class);
			// Nothing is loaded when the rooms plugin is absent.
			if (roomsManager != null) {
				roomsManager.getRoomMembers(message.getChatName());
			}
		}
	}

	/**
	 * Handles the IQ reply to a query and its errors. The reply can come before queryHistory has
	 * registered the IDs, so it first waits up to one second on the latch. If that wait fails or
	 * is interrupted, the request is dropped and the callback gets an error.
	 */
	class CallbackWrapper extends GenericCallbackWrapper<HistoryQueryResult> {

		private final RequestData data;
		private final CountDownLatch countDownLatch;

		public CallbackWrapper(RequestData data, CountDownLatch countDownLatch) {
			super(data.callback);
			this.data = data;
			this.countDownLatch = countDownLatch;
		}

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			boolean awaitOk = false;
			try {
				awaitOk = countDownLatch.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// awaitOk stays false
			}
			if (!awaitOk) {
				removeRequest(data);
				callback.onError(new Exception("Await failed"));
			} else {
				HistoryQueryResult result = null;
				if (packet instanceof HistoryQueryResultIQ) {
					HistoryQueryResultIQ iq = (HistoryQueryResultIQ)packet;
					// The reply carries the last archive ID and whether this was the last page.
					result = new HistoryQueryResult(iq.getLastArchiveId(), iq.getLastPage(), iq.getStanzaId());
				} else if (packet instanceof EmptyResultIQ) {
					// An empty result counts as the last page, with no archive ID.
					result = new HistoryQueryResult(null, true, packet.getStanzaId());
				} else {
					String msg = "Got unexpected history result packet";
					LOG.severe(msg);
					removeRequest(data);
					// result stays null here, so the check below skips the success path.
					callback.onError(new Exception(msg));
				}
				// Success is reported here only if the collector says all results are in;
				// otherwise completion comes from a later result message.
				if ((result != null) && (data.resultCollector.handleResultSet(result))) {
					removeRequest(data);
					callback.onSuccess(result);
				}
			}
		}

	}

	/**
	 * Per-query state shared by both completion paths; the collector is built from the query
	 * itself.
	 */
	static class RequestData {

		final HistoryQuery query;
		final Callback<HistoryQueryResult, Exception> callback;
		final HistoryResultCollector resultCollector;

		public RequestData(HistoryQuery query, Callback<HistoryQueryResult, Exception> callback) {
			this.query = query;
			this.callback = callback;
			this.resultCollector = new HistoryResultCollector(query);
		}

	}

}
