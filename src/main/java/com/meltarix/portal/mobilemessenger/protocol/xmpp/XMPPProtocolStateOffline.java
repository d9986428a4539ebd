/*
 * Models the phase before any connection exists, and only connect does real work. connect sets
 * Smack's global reply timeout, builds a TCP configuration, creates the connection, registers the
 * caller's listener and connects. It then turns off roster loading at login and automatic
 * reconnection, and returns a new waiting-for-auth state wrapping that connection. Every other
 * operation refuses: most throw IllegalStateException, message sends throw NoConnectionException,
 * the file URL lookups report NoConnectionException through their callback, and logout does
 * nothing.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.AcknowledgementListener;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.protocol.BuddyListener;
import com.meltarix.portal.mobilemessenger.protocol.Contact;
import com.meltarix.portal.mobilemessenger.protocol.DiscoveryListener;
import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class XMPPProtocolStateOffline extends XMPPProtocolState {
    /**
     * 15 * 1000 = 15000 milliseconds; public and passed to Smack's process-wide default in
     * connect.
     */
    public static final int PACKAGE_REPLY_TIMEOUT = 15 * 1000;
    private static final int XMPP_PORT = 5222;
    /**
     * Compared against the port in getConnectionConfiguration to choose the security mode.
     */
    private static final int XMPPS_PORT = 5223;
    /**
     * Not used for anything here except being passed to the state that connect returns.
     */
    private XMPPStateMachine stateMachine;

    public XMPPProtocolStateOffline(XMPPStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public XMPPProtocolState connect(ConnectionFactory factory, HostnameVerifier hostnameVerifier, String host, int port,
                                     ConnectionListener connectionListener) throws IOException {
        // Sets a static Smack default, so it affects every connection created afterwards in the
        // process, not just this one.
        SmackConfiguration.setDefaultPacketReplyTimeout(PACKAGE_REPLY_TIMEOUT);
        XMPPTCPConnectionConfiguration config = getConnectionConfiguration(factory, hostnameVerifier, host, port);
        XMPPConnection connection = new XMPPTCPConnection(config);
        // The listener is added before connecting so it is already attached while the connection
        // is being opened.
        connection.addConnectionListener(connectionListener);
        doConnect(connection);

        // Roster.getInstanceFor and ReconnectionManager.getInstanceFor are reached only after
        // doConnect returned without throwing.
        Roster.getInstanceFor(connection).setRosterLoadedAtLogin(false);
        // The cast is needed because ReconnectionManager works on AbstractXMPPConnection; with
        // reconnection off, a dropped connection stays down until connect is called on an offline
        // state again.
        ReconnectionManager.getInstanceFor((AbstractXMPPConnection) connection).disableAutomaticReconnection();

        // A new state object is returned and this one is left unchanged.
        return new XMPPProtocolStateWaitingForAuth(stateMachine, connection);
    }

    /**
     * Protected, so a subclass can supply its own configuration while reusing connect.
     */
    protected XMPPTCPConnectionConfiguration getConnectionConfiguration(ConnectionFactory factory, HostnameVerifier hostnameVerifier, String host, int port) {
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        config.setServiceName(host).setHost(host).setPort(port);
        // Only port 5223 gives SecurityMode.disabled; any other port, for example 5222, gives
        // SecurityMode.required.
        config.setSecurityMode(port == XMPPS_PORT ? ConnectionConfiguration.SecurityMode.disabled : ConnectionConfiguration.SecurityMode.required);
        // The ConnectionFactory is passed as the socket factory, so sockets for this connection
        // come from it.
        config.setSocketFactory(factory);
        config.setHostnameVerifier(hostnameVerifier);
        // Presence is sent automatically once the session is established.
        config.setSendPresence(true);
        return config.build();
    }

    /**
     * An IOException from connect is rethrown as is; a SmackException or XMPPException is wrapped
     * in an IOException that keeps the cause. Both paths disconnect first, so a failed attempt
     * does not leave the connection partly open.
     */
    protected void doConnect(XMPPConnection connection) throws IOException {
        try {
            ((AbstractXMPPConnection) connection).connect();
        } catch (IOException ioe) {
            doDisconnect(connection);
            throw ioe;
        } catch (SmackException | XMPPException e) {
            doDisconnect(connection);
            throw new IOException("Could not connect", e);
        }
    }

    /**
     * The cast assumes every connection passed in is an AbstractXMPPConnection, as the
     * XMPPTCPConnection built in connect is.
     */
    protected void doDisconnect(XMPPConnection connection) {
        ((AbstractXMPPConnection)connection).disconnect();
    }

    @Override
    public XMPPProtocolState login(String username, String password, String deviceID, XMPPChatListener chatListener) throws IOException {
        // Thrown as an unchecked IllegalStateException, which marks a call-order error: connect
        // must succeed before login.
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot login on an unopened Connection");
    }

    @Override
    public XMPPProtocolState sendPing() {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot send ping on an unopened Connection");
    }

    @Override
    public XMPPProtocolState sendMessage(String id, String receiver, String message, String resource) throws IOException {
        // Unlike most operations here, sending a message fails with NoConnectionException instead
        // of IllegalStateException; sendFileMessage behaves the same way.
        throw new NoConnectionException();
    }

    @Override
    public XMPPProtocolState sendInvite(String id, String phoneNumber, String inviteText, Callback<Void, InvitationError> listener) throws IOException {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot send invitations on an unopened Connection");
    }

    @Override
    public XMPPProtocolState sendReadAcknowledgement(List<ChatMessage> chatMessages, AcknowledgementListener listener) throws IOException {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot send acknowledgement on an unopened Connection");
    }

    @Override
    public void sendDeliveredAcknowledgement(ChatMessage chatMessage) throws IOException {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot send acknowledgement on an unopened Connection");
    }

    @Override
    public XMPPProtocolState logout() {
        // Logging out while offline is a no-op and keeps the current state.
        return this;
    }

    @Override
    public XMPPProtocolState isFeatureSupported(String id, DiscoveryListener discoveryListener) {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot discover features on an unopened Connection");
    }

    @Override
    public XMPPProtocolState registerPushToken(String pushToken, String pushService, PushTokenListener listener) {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot register push token on an unopened Connection");
    }

    @Override
    public XMPPProtocolState registerSms(Callback<Void, Throwable> statusListener) {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot register SMS on an unopened Connection");
    }

    @Override
    public XMPPProtocolState addContacts(List<Contact> contacts, BuddyListener listener) {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot add contacts on an unopened Connection");
    }

    @Override
    public XMPPProtocolState getContacts(String currentVersion, String remoteVersion, BuddyListener listener) {
        throw new IllegalStateException("XMPPProtocolStateOffline: Cannot get contacts on an unopened Connection");
    }

    @Override
    public State getState() {
        return State.OFFLINE;
    }

    @Override
    public XMPPProtocolState getUploadUrlsForFiles(List<XFile> files, String replyJid, Callback<List<XFile>, Throwable> uploadUrlsListener) {
        // No exception is thrown; the error is delivered synchronously on the caller's thread
        // through onError, so the listener must be non-null.
        uploadUrlsListener.onError(new NoConnectionException());
        return this;
    }

    @Override
    public XMPPProtocolState getDownloadUrlsForFiles(List<XFile> files, String replyJid, Callback<List<XFile>, Throwable> downloadUrlsListener) {
        // Same pattern as getUploadUrlsForFiles: the error goes to the callback and the state
        // stays offline.
        downloadUrlsListener.onError(new NoConnectionException());
        return this;
    }

    @Override
    public XMPPProtocolState getDownloadUrlForFile(XFile file, String replyJid, Callback<XFile, Throwable> downloadUrlListener) {
        // The single-file variant reports the same NoConnectionException through its callback and
        // returns this state.
        downloadUrlListener.onError(new NoConnectionException());
        return this;
    }

    @Override
    public XMPPProtocolState sendFileMessage(String id, String receiver, ChatMessage.FileMediaType mediaType, List<XFile> files, String resource) throws IOException {
        throw new NoConnectionException();
    }
}
