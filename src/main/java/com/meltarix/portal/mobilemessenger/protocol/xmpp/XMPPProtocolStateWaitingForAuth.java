/*
 * Represents the protocol state after the connection is open but before the device has
 * authenticated, so it accepts only login and logout. login registers the chat listener and then
 * runs the blocking login on a background thread. It returns an online state at once, without
 * waiting for the login outcome. If that background login fails, the task closes the connection,
 * and a SASL "not-authorized" failure first records an invalid-token disconnect reason on the
 * state machine. The three file URL requests report NoConnectionException through their callbacks,
 * while the other send, query, contact and connect operations throw IllegalStateException.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.AcknowledgementListener;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.DisconnectReason;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;

/**
 * State that represents the state when XMPPTCPConnection has been
 * initialized correctly and the device has not yet been authenticated.
 */
public class XMPPProtocolStateWaitingForAuth extends XMPPProtocolStateConnected {

  /**
   * SASL failure condition that marks the supplied token as rejected; it is compared against the
   * failure's error string after a failed login.
   */
  public static final String NOT_AUTHORIZED = "not-authorized";
  /**
   * The logger name wraps the simple class name in brackets, giving
   * "[XMPPProtocolStateWaitingForAuth]".
   */
  public static final Logger LOG = Logger.getLogger("[" + XMPPProtocolStateWaitingForAuth.class.getSimpleName() + "]");

  /**
   * Creates XMPPProtocolStateWaitingForAuth with the connection and state machine
   *
   * @param stateMachine Reference to State Machine
   * @param connection   XMPPTCPConnection
   */
  public XMPPProtocolStateWaitingForAuth(XMPPStateMachine stateMachine, XMPPConnection connection) {
    super(stateMachine, connection);
  }

  @Override
  public XMPPProtocolState connect(
          final ConnectionFactory connectionFactory,
          final HostnameVerifier hostnameVerifier,
          final String domain,
          final int port,
          final ConnectionListener connectionListener
  ) throws IOException {
    // The connection is already open in this state, so a second connect is a call-order error and
    // is refused.
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot open an already opened Connection"
    );
  }

  @Override
  public XMPPProtocolState login(
          final String userID,
          final String token,
          final String deviceResource,
          XMPPChatListener chatListener
  ) throws IOException {
    // A missing user ID or token closes the connection without attempting login, and control still
    // reaches the return at the end of the method.
    if (userID == null || token == null) {
      closeConnection();
    } else {
      // Both listeners are attached before login starts, so stanzas that arrive right after
      // authentication reach chatListener. The ChatManager registration covers chat sessions,
      // while the stanza listener is filtered to messages of type groupchat.
      ChatManager.getInstanceFor(getConnection()).addChatListener(chatListener);
      getConnection().addAsyncStanzaListener(chatListener, MessageTypeFilter.GROUPCHAT);

      // The login call blocks on network I/O, so it runs off the caller's thread. This method
      // therefore returns before the outcome is known.
      executeOnBackgroundThread(new Runnable() {
        @Override
        public void run() {
          try {
            ((AbstractXMPPConnection) getConnection()).login(userID, token, deviceResource);
          } catch (IOException ex) {
            // I/O failures set no disconnect reason. They are only logged before the connection is
            // closed.
            LOG.log(Level.SEVERE, "IOException during login: ", ex);
            closeConnection();
          } catch (XMPPException ex) {
            LOG.log(Level.SEVERE, "XMPPException during login: ", ex);
            // Only a SASL error can carry a failure condition. Other XMPPException types fall
            // through to closing without a specific reason.
            if (ex instanceof SASLErrorException) {
              SaslStreamElements.SASLFailure saslFailure = ((SASLErrorException) ex).getSASLFailure();
              // getSASLFailure may return null, so the null check must come first. For example, a
              // failure whose error string is "not-authorized" passes this test, while any other
              // condition leaves the disconnect reason untouched.
              if (saslFailure != null && NOT_AUTHORIZED.equals(saslFailure.getSASLErrorString())) {
                // The reason is recorded before closeConnection runs, so it is already set on the
                // state machine when the connection closes.
                getStateMachine().setDisconnectReason(DisconnectReason.LOGIN_ERROR_INVALID_TOKEN);
              }
            }
            closeConnection();
          } catch (SmackException ex) {
            // Smack-level failures are handled like I/O failures: logged, then the connection is
            // closed with no reason recorded.
            LOG.log(Level.SEVERE, "SmackException during login: ", ex);
            closeConnection();
          }
        }
      });
    }

    // Both branches reach this line, so the caller always gets an online state on the same
    // connection, even when the credentials were missing or the background login later fails.
    return new XMPPProtocolStateOnline(getStateMachine(), getConnection());
  }

  @Override
  public XMPPProtocolState sendPing() {
    // A ping needs an authenticated session, so it is refused here like the other session
    // operations.
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot send ping on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState sendMessage(
          final String id,
          final String to,
          final String message,
          final String resource
  ) throws IOException {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot send messages on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState sendInvite(
          final String id, final String phone, final String body, final Callback<Void,
          InvitationError> callback
  ) throws IOException {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot send invitations on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState sendReadAcknowledgement(final List<ChatMessage> chatMessages, final AcknowledgementListener acknowledgementListener) throws IOException {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot send acknowledgement on an un authorized Connection"
    );
  }

  @Override
  public void sendDeliveredAcknowledgement(ChatMessage chatMessage) throws IOException {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot send acknowledgement on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState isFeatureSupported(final String feature
          , final DiscoveryListener discoveryListener) {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot query for feature "
            + "information on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState registerPushToken(final String pushToken
          , final String application
          , final PushTokenListener pushTokenListener) {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot register push token on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState registerSms(Callback<Void, Throwable> smsCallback) {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot register SMS on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState addContacts(List<Contact> contactList
          , BuddyListener buddyListener) {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot add contacts on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState getContacts(String version
          , String remoteVersion
          , BuddyListener buddyListener) {
    throw new IllegalStateException(
            "XMPPProtocolStateWaitingForAuth: Cannot get contacts on an un authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState getUploadUrlsForFiles(List<XFile> xFileList, String from, Callback<List<XFile>, Throwable> uploadUrlsListener) {
    // Instead of throwing, the file URL lookups report the missing session through the listener's
    // onError. They return this, so the state machine stays in the waiting state.
    uploadUrlsListener.onError(new NoConnectionException());
    return this;
  }

  @Override
  public XMPPProtocolState getDownloadUrlsForFiles(List<XFile> xFileList, String from, Callback<List<XFile>, Throwable> downloadUrlsListener) {
    // Same handling as the upload request: the error goes through the callback and the state is
    // unchanged.
    downloadUrlsListener.onError(new NoConnectionException());
    return this;
  }

  @Override
  public XMPPProtocolState getDownloadUrlForFile(XFile xFile, String from, Callback<XFile, Throwable> downloadUrlListener) {
    // The single-file variant also fails through its callback, not by throwing.
    downloadUrlListener.onError(new NoConnectionException());
    return this;
  }

  @Override
  public XMPPProtocolState sendFileMessage(String filesMessageId,
                                           String to,
                                           ChatMessage.FileMediaType type,
                                           List<XFile> files,
                                           String resource) throws IOException {
    throw new IllegalStateException(
            "XMPPProtocolStateOffline: Cannot send file message on an authorized Connection"
    );
  }

  @Override
  public XMPPProtocolState logout() {
    // Logging out before authentication just closes the connection. The offline state is built
    // from the state machine alone, with no connection attached.
    closeConnection();
    return new XMPPProtocolStateOffline(getStateMachine());
  }

  @Override
  public State getState() {
    return State.WAITING_FOR_AUTH;
  }
}
