/*
 * Base for XMPP backends that send stanzas over the connection held by the state machine's current
 * state. The direct send paths get it through getConnectionOrThrow, which throws
 * NoConnectionException unless protocol is an XMPPStateMachine whose state is an
 * XMPPProtocolStateConnected. Smack's NotConnectedException is translated into the same exception.
 * getUserId resolves the user's bare JID from the live connection, then from the state machine's
 * last connected user, then from the optional UserIdSource. The nested wrappers adapt a Callback
 * to Smack's stanza and exception callbacks.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.protocol.UserIdSource;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPProtocolState.State;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.ArchivedExtension;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

public abstract class XMPPGenericBackend {

	protected static final Logger LOG = Logger.getLogger("XMPPBackend");

	protected final Protocol protocol;
	private final UserIdSource userIdSource;
	/**
	 * Read from the protocol once, at construction.
	 */
	protected final boolean debug;

	public XMPPGenericBackend(Protocol protocol) {
		this(protocol, null);
	}

	/**
	 * userIdSource may be null; it is only the last fallback in getUserId.
	 */
	public XMPPGenericBackend(Protocol protocol, UserIdSource userIdSource) {
		this.protocol = protocol;
		this.userIdSource = userIdSource;
		this.debug = protocol.isDebug();
	}

	/**
	 * Returns right after sending; the reply or the error arrives later through the Smack
	 * callbacks.
	 */
	protected void sendIq(IQ iq, StanzaListener callback, ExceptionCallback exceptionCallback) throws NoConnectionException {
		XMPPConnection connection = getConnectionOrThrow();
		try {
			connection.sendIqWithResponseCallback(iq, callback, exceptionCallback);
		} catch (NotConnectedException e) {
			LOG.log(Level.WARNING, "Could not send IQ", e);
			throw new NoConnectionException(e);
		}
		// The stanza ID is checked after sending, and callers such as the history backend register
		// requests under it. A missing ID therefore fails here with a RuntimeException.
		paranoiaCheckSentIQ(iq);
	}

	private void paranoiaCheckSentIQ(IQ iq) {
        	if (iq.getStanzaId() == null) {
        		throw new RuntimeException("Ids unavailable");
        	}
	}


	/**
	 * The caller reads the reply from the returned collector; the same connection and ID checks as
	 * sendIq apply.
	 */
	protected PacketCollector sendIqWithPacketCollector(IQ iq) throws NoConnectionException {
		XMPPConnection connection = getConnectionOrThrow();
		PacketCollector packetCollector ;
		try
		{
		packetCollector = 	connection.createPacketCollectorAndSend(iq);
		}
		catch(NotConnectedException e)
		{
			LOG.log(Level.WARNING, "Could not send IQ", e);
			throw new NoConnectionException(e);
		}

		paranoiaCheckSentIQ(iq);
		return packetCollector;
	}

	/**
	 * Passes the IQ to the state machine together with State.ONLINE instead of sending it on the
	 * current connection. The cast throws ClassCastException if protocol is not an
	 * XMPPStateMachine.
	 */
	protected void sendIqOnline(IQ iq, StanzaListener callback, ExceptionCallback exceptionCallback) {
		((XMPPStateMachine)protocol).sendIq(iq, State.ONLINE, callback, exceptionCallback);
	}

	/**
	 * Unlike the IQ senders, this logs nothing on NotConnectedException before converting it.
	 */
	protected void sendStanza(Message message) throws NoConnectionException {
		XMPPConnection connection = getConnectionOrThrow();
		try {
			connection.sendStanza(message);
		} catch (NotConnectedException e) {
			throw new NoConnectionException(e);
		}
	}

	/**
	 * Blocks the calling thread until a stanza with the message's ID arrives carrying the archive
	 * extension, or until the connection's reply timeout passes and IOException is thrown. A
	 * stanza with that ID but without the extension is only logged and does not end the wait.
	 */
	protected void sendStanzaAndWaitForAck(final Message message) throws IOException {

		final CountDownLatch latch = new CountDownLatch(1);
		StanzaListener packetListener = new StanzaListener() {

            @Override
            public void processPacket(Stanza packet) throws NotConnectedException {
            	//is our MessageArchive ack
            	if(packet.hasExtension(ArchivedExtension.ELEMENT_NAME, ArchivedExtension.NAME_SPACE))
            	{
            		if (debug) {
    					LOG.info("Got ACK for sent message");
    				}
    				latch.countDown();
            	}
            	else
            	{
            		//so it was another packet -> strange :-(
            		LOG.warning("Got message, but was not an ACK");
            	}

            }
        };

        XMPPConnection connection = getConnectionOrThrow();
        // The listener is registered before sending so that a fast acknowledgement cannot be
        // missed.
        connection.addAsyncStanzaListener(packetListener, new StanzaIdFilter(message.getStanzaId()));
		try {
			sendStanza(message);
			try {
                boolean ok = latch.await(connection.getPacketReplyTimeout(), TimeUnit.MILLISECONDS);
                if (!ok) {
                    throw new IOException("Sent message was not acknowledged in time");
                }
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked; the finally block still removes the
                // listener.
                throw new RuntimeException(e);
            }
		} finally {
			connection.removeAsyncStanzaListener(packetListener);
		}

	}

	@Nonnull
	protected XMPPConnection getConnectionOrThrow() throws NoConnectionException {
		XMPPConnection connection = getConnection();
		if (connection == null) {
			throw new NoConnectionException();
		} else {
			return connection;
		}
	}

	@Nullable
	protected XMPPConnection getConnection() {
		// A connected state yields its connection. Any other state logs SEVERE and returns null,
		// as does a protocol that is not a state machine.
		XMPPConnection connection = null;
		if (protocol instanceof XMPPStateMachine) {
			XMPPProtocolState state = ((XMPPStateMachine)protocol).getState();
			if (state instanceof XMPPProtocolStateConnected) {
				connection = ((XMPPProtocolStateConnected)state).getConnection();
			} else {
				LOG.log(Level.SEVERE, "No connection available in state: " + state);
			}
		} else {
			LOG.info("Cannot get connection from " + (protocol != null ? protocol.getClass() : null));
		}
		return connection;
	}

	public boolean isConnected() {
		return getConnection() != null;
	}

	@Nullable
	public String getUserId() {
		
		// The JID comes from three sources in turn. Whichever is found first has its resource
		// stripped, so a@b/c yields a@b; if none is found, the method returns null.
		boolean connectionPresent = true;
				
		XMPPConnection connection = getConnection();
		String user = null;
		
		if(connection != null)
		{
			user = connection.getUser(); // "normal case"
		}
		
		if ((user == null) && (protocol instanceof XMPPStateMachine)) {
			// Not connected: use the JID the state machine was last connected with
			user = ((XMPPStateMachine)protocol).getLastConnectedUser();
			LOG.info("Using last connected JID: " + (user != null) + ", connection available: " + (connection == null ? false:connectionPresent));
		}

		if ((user == null) && (userIdSource != null)) {
			// Fall back to the user ID source
			user = userIdSource.getUserId();
		}

		return user != null ? XmppStringUtils.parseBareJid(user) : null;
	}

	@Nonnull
	public String getUserIdOrThrowRuntimeException() {
		String userId = getUserId();
		if (userId == null) {
			throw new RuntimeException("User JID unavailable");
		}
		return userId;
	}

	@Nonnull
	public String getUserIdOrThrowIOException() throws IOException {
		String userId = getUserId();
		if (userId == null) {
			throw new IOException("User JID unavailable");
		}
		return userId;
	}

	/**
	 * Reports success with null as soon as any reply stanza arrives; the stanza's content is
	 * ignored.
	 */
	protected static class VoidCallbackWrapper extends GenericCallbackWrapper<Void> {

		public VoidCallbackWrapper(Callback<Void, Exception> callback) {
			super(callback);
		}

		@Override
		public void processPacket(Stanza packet) throws NotConnectedException {
			callback.onSuccess(null);
		}
	}

	/**
	 * Errors go straight to the wrapped callback; subclasses decide how a reply becomes a success.
	 */
	protected static abstract class GenericCallbackWrapper<T> implements ExceptionCallback, StanzaListener {

		protected final Callback<T, Exception> callback;

        public GenericCallbackWrapper(Callback<T, Exception> callback) {
			this.callback = callback;
		}

        @Override
        public void processException(Exception exception) {
            callback.onError(exception);
        }
	}


}
