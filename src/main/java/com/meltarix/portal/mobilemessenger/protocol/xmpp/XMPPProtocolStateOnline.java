/*
 * Implements the protocol state for a connected, logged-in XMPP session on top of the Smack
 * library. Sending text and file messages encrypts the payload with a keyblock from the state
 * machine's KeyblockManager plugin, attaches it as a custom extension, requests a delivery receipt
 * and sends through a short-lived Chat. Invites, push and SMS registration, contact sync, file URL
 * lookup and feature discovery each build a helper manager over the shared connection and report
 * through the caller's callback or listener. Each operation returns this to stay online, except
 * logout, which returns an offline state, and connect and login, which throw.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.AcknowledgementListener;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.protocol.BuddyListener;
import com.meltarix.portal.mobilemessenger.protocol.Contact;
import com.meltarix.portal.mobilemessenger.protocol.DiscoveryListener;
import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.AgendaManager;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet.BuddyResult;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.EncryptedTextExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.FileExchangeManager;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.FileExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.DownloadUrlsResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.UploadUrlsResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.ErrorUserRegisteredExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.InviteIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.push.RegisterManager;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * This ProtocolState represents an active and open XMPP-Connection.
 */
public class XMPPProtocolStateOnline extends XMPPProtocolStateConnected {
    public static final String NO_REASON = "no_reason";

    // How often we try to resend a message before giving up
    private static final int NUMBER_OF_RETRIES = 0;
    /**
     * Keyed by the simple class name, so log output from this state is grouped under that short
     * name.
     */
    private static final Logger LOG = Logger.getLogger(XMPPProtocolStateOnline.class.getSimpleName());
    /**
     * Copied once from the state machine at construction and passed to every AgendaManager created
     * by the contact methods.
     */
    private final boolean debug;

    /**
     * Smack keeps one PingManager per connection, so this is the manager the constructor looked up
     * for the connection this state wraps.
     */
    protected PingManager pingManager;

    /**
     * Used by getChat to open a Chat for each outgoing message; those chats are closed again right
     * after sending.
     */
    protected ChatManager chatManager;

    protected Map<String, MultiUserChat> openGroupChats;


    public XMPPProtocolStateOnline(XMPPStateMachine stateMachine, XMPPConnection connection) {
        super(stateMachine, connection);

        this.debug = stateMachine.isDebug();
        // getInstanceFor returns the connection's existing manager or creates one, so repeated
        // state objects on one connection share these managers.
        pingManager = PingManager.getInstanceFor(connection);
        chatManager = ChatManager.getInstanceFor(connection);

        openGroupChats = new HashMap<>();
    }


    /**
     * The connection is already open in this state, so a new connect is refused with an unchecked
     * exception instead of returning another state.
     */
    @Override
    public XMPPProtocolState connect(ConnectionFactory connectionFactory, HostnameVerifier hostnameVerifier,
                                     String domain, int port, ConnectionListener connectionListener) throws IOException {
        throw new IllegalStateException("XMPPProtocolStateOnline: Cannot connect on an already opened Connection");
    }


    /**
     * Login is refused for the same reason: this state is only reached after authentication has
     * completed.
     */
    @Override
        public XMPPProtocolState login(String userID, String token, String deviceResource,
            XMPPChatListener chatListener) throws IOException {
        throw new IllegalStateException("XMPPProtocolStateOnline: Cannot login on an already authenticated Connection");
    }


    /**
     * Pings the server the connection is bound to; the state itself is unchanged, so the method
     * returns this.
     */
    @Override
    public XMPPProtocolState sendPing() throws IOException {
        try {
            pingManager.pingMyServer();
        } catch (SmackException.NotConnectedException ex) {
            // Wraps Smack's connection exception so callers only need to handle IOException.
            throw new IOException(ex);
        }

        return this;
    }


    /**
     * Produces an encrypted chat message whose stanza id is the caller's id, so a later delivery
     * receipt can be matched to it.
     */
    @Override
    public XMPPProtocolState sendMessage(String id, String userJID, String message, String deviceResource) throws IOException {

        // Runs before encryption because the encryption below needs the keyblock for this user; a
        // GeneralSecurityException here reaches the caller as an IOException.
        Keyblock keyblock = ensureKeyblockSent(userJID);

        EncryptionResult encryptedResult = getKeyblockManager().encryptString(keyblock, message);

        Message xmppMessage = new Message();
        // The keyblock id is carried in Base64 next to the ciphertext so the receiver can tell
        // which keyblock to decrypt with.
        String keyblockID = StringUtils.toBase64(keyblock.getKeyblockId());
        xmppMessage.addExtension(new EncryptedTextExtension(keyblockID, encryptedResult));

        xmppMessage.setStanzaId(id);

        /*
         * Set the body to a dummy string, since the body has nothing to do with encrypted messages protocol,
         * however the smack library does not recognize it as a message if this field is empty.
         */
        xmppMessage.setBody("DUMMY_MESSAGE_BODY");

        // Asks the receiving client to reply with a delivery receipt, which is what
        // sendDeliveredAcknowledgement produces on the other side.
        DeliveryReceiptRequest.addTo(xmppMessage);
        // The chat target is the user's JID with the service domain added when missing and the
        // device resource when one is given (see buildJID).
        Chat chat = getChat(userJID, deviceResource);
        try {
            sendMessageWithRetries(xmppMessage, chat);
        } finally {
            // The chat is closed in finally, so it is released whether sending succeeds or throws
            // an IOException.
            chat.close();
        }

        return this;
    }


    /**
     * Sends the invite asynchronously: the method returns as soon as the IQ is queued, and the
     * outcome later arrives on the callback through the listener and exception callback built
     * below.
     */
    @Override
    public XMPPProtocolState sendInvite(String id, String phoneNumber, String inviteText,
                                        Callback<Void, InvitationError> callback) throws IOException {
        try {
            InviteIQ iq = new InviteIQ(phoneNumber, inviteText);
            // Using the caller's id as stanza id ties the server's IQ result to this invite
            // request.
            iq.setStanzaId(id);

            getConnection().sendIqWithResponseCallback(iq, toStanzaListener(callback), toExceptionCallback(callback));
        } catch (SmackException.NotConnectedException ex) {
            // Only a failure to queue the IQ is thrown here; server-side errors are delivered to
            // the callback instead.
            throw new IOException(ex);
        }

        return this;
    }


    /** Create a listener for the response of the invite IQ. */
    private StanzaListener toStanzaListener(final Callback<Void, InvitationError> callback) {
        // Any result stanza counts as success; its content is not inspected and the callback
        // receives null.
        return new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                callback.onSuccess(null);
            }
        };
    }


    /**
     * Create a callback based on the exception in the response of the invite IQ.
     * There are some custom errors that we need to propagate to the user.
     */
    private ExceptionCallback toExceptionCallback(final Callback<Void, InvitationError> callback) {
        // Maps XMPP error conditions onto invitation errors: bad_request means an invalid phone
        // number, forbidden means the quota is exceeded, not_allowed means the user is already
        // registered, and every other condition or non-XMPP exception becomes a general error.
        return new ExceptionCallback() {
            @Override
            public void processException(Exception e) {
                if (e instanceof XMPPException.XMPPErrorException) {
                    XMPPError xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
                    switch (xmppError.getCondition()) {

                        case bad_request:
                            callback.onError(InvitationError.invalidPhoneNumber());
                            break;

                        case forbidden:
                            callback.onError(InvitationError.quotaExceeded());
                            break;

                        case not_allowed:
                            // For not_allowed the JID of the registered user is read from the
                            // custom extension in the error stanza and handed to the callback.
                            ErrorUserRegisteredExtension cause = (ErrorUserRegisteredExtension) xmppError
                                    .getExtension(ErrorUserRegisteredExtension.ELEMENT_NAME, ErrorUserRegisteredExtension.NAME_SPACE);
                            callback.onError(InvitationError.userAlreadyRegistered(cause.getJid()));
                            break;

                        default:
                            callback.onError(InvitationError.generalError());
                            break;
                    }
                } else {
                    callback.onError(InvitationError.generalError());
                }
            }
        };
    }


    /**
     * Sends a file message whose encrypted part is the media type string; the file descriptions
     * themselves travel in the FileExtension alongside it.
     */
    @Override
    public XMPPProtocolState sendFileMessage(String id, String userJID, ChatMessage.FileMediaType type, List<XFile> xFiles,
            String deviceResource) throws IOException {
        Message msg;

        // The keyblock comes from the files, not from ensureKeyblockSent, so no keyblock is sent
        // to the user here.
        Keyblock keyblock = getKeyblockManager().getVerifiedKeyblockFromFiles(xFiles);

        msg = new Message();
        msg.setBody("FILE_MESSAGE_BODY");
        // The recipient is set on the message explicitly, in addition to the chat's own target.
        msg.setTo(userJID);
        msg.setStanzaId(id);

        DeliveryReceiptRequest.addTo(msg);

        // Only the media type's string is encrypted, e.g. the value of type.getString(), with the
        // same keyblock whose Base64 id is added below.
        EncryptionResult encryptedResult = getKeyblockManager().encryptString(keyblock, type.getString());
        String keyblockID = StringUtils.toBase64(keyblock.getKeyblockId());
        msg.addExtension(new FileExtension(xFiles, encryptedResult, keyblockID));

        // Same chat handling as sendMessage: a fresh chat per message, closed in finally.
        Chat chat = getChat(userJID, deviceResource);
        try {
            this.sendMessageWithRetries(msg, chat);
        } finally {
            chat.close();
        }

        return this;
    }


    /**
     * Try to send the message to the specified Chat. Retry the process NUMBER_OF_RETRIES times if the connection
     * isn't established correctly or we lose connection when sending the message.
     *
     * @param msg The message that is sent.
     * @param chat The chat that receives the message.
     * @throws IOException When the message could not be sent to the server.
     */
    @Deprecated
    private void sendMessageWithRetries(Message msg, Chat chat) throws IOException {
        // Counts failed attempts; a successful send returns from inside the loop.
        int i = 0;
        while (true) {
            try {
                chat.sendMessage(msg);
                return;
            } catch (SmackException.NotConnectedException connectionEx) {
                // With NUMBER_OF_RETRIES at 0, the first NotConnectedException makes i equal 1,
                // the thread sleeps 100 ms, and 1 >= 0 throws, so exactly one send is attempted.
                i++;
                LOG.warning("Sending message failed. Retrying:" + i);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptionEx) {
                    // Restores the interrupt flag so callers further up still see the
                    // interruption; the loop then goes on to the retry check as usual.
                    Thread.currentThread().interrupt();
                    // Fall-through
                }

                if (i >= NUMBER_OF_RETRIES) {
                    // The last connection exception is kept as the cause of the IOException.
                    throw new IOException(connectionEx);
                }
            }
        }
    }


    /**
     * Looked up from the state machine on every call rather than cached in a field.
     */
    private KeyblockManager getKeyblockManager() {
        return getStateMachine().getPlugin(KeyblockManager.class);
    }


    private Keyblock ensureKeyblockSent(String userJID) throws IOException {
        try {
            // Returns the keyblock for this user, made ready to be sent by the KeyblockManager if
            // needed.
            return getKeyblockManager().ensureKeyblockSent(userJID);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not prepare keyblock", e);
        }
    }


    /**
     * Retrieve the Chat to the specified jid and resource.
     *
     * @param userJID  The jid of the other user (partner) with which we open the chat.
     * @param resource The resource on the device.
     * @return The chat which is created for the specified parameters.
     */
    protected Chat getChat(String userJID, String resource) {
        // Passing null registers no message listener on the chat, so the chat is used only for
        // sending.
        return chatManager.createChat(buildJID(userJID, resource), null);
    }


    /**
     * Generate the JID to the user from the userID from the partner, ensuring that his domain is set so that the user
     * is found in the server.
     * The string can also add the resource to the jid so that the device of the partner device is specified. If the
     * resource is null, then the specified jid is the same as userID, with added domain.
     *
     * @param userID   The userID of the partner.
     * @param resource The resource of the concrete device of the user.
     * @return A String containing the JID with domain from the user and appended resource.
     */
    protected String buildJID(String userID, String resource) {

        // A null userID is treated as empty, which yields just "@" plus the service name.
        if(userID == null) {
            userID = "";
        }

        if (userID.indexOf('@') < 0) {
            userID += "@" + getConnection().getServiceName();
        }

        if (resource != null && resource.length() > 0) {
            return String.format("%s/%s", userID, resource);
        } else {
            return userID;
        }
    }


    /**
     * Accepts the request and returns this without sending anything or calling the listener.
     */
    @Override
    public XMPPProtocolState sendReadAcknowledgement(List<ChatMessage> chatMessages, AcknowledgementListener listener)
            throws IOException {
        // Read acknowledgements are currently not sent.
        return this;
    }


    @Override
    public void sendDeliveredAcknowledgement(ChatMessage message) throws IOException {

        LOG.log(Level.INFO, "Acknowledging message with ID " + message.getMessageId());
        // The receipt goes back to the message's sender address as a normal-type message, not
        // through a chat.
        Message deliveryRequestMessage = new Message(message.getFrom(), Message.Type.normal);
        // The receipt carries the received message's id, which is the stanza id the sender set in
        // sendMessage or sendFileMessage.
        deliveryRequestMessage.addExtension(new DeliveryReceipt(message.getMessageId()));
        try {
            getConnection().sendStanza(deliveryRequestMessage);
        } catch (SmackException.NotConnectedException e) {
            // A connection failure is reported as an IOException with a fixed text.
            throw new IOException("Sending of delivery receipt failed due to a connection error.");
        }
    }


    /**
     * With a null listener nothing is looked up, since no one could receive the answer; otherwise
     * the lookup runs on a background thread and this returns at once.
     */
    @Override
    public XMPPProtocolState isFeatureSupported(String featureID, DiscoveryListener discoveryListener) {
        if (discoveryListener != null) {
            executeOnBackgroundThread(new DiscoverFeatureRequest(featureID, discoveryListener));
        }

        return this;
    }


    /**
     * Looked up per call from the current connection; DiscoverFeatureRequest uses it on the
     * background thread.
     */
    protected ServiceDiscoveryManager getServiceDiscoveryManager() {
        return ServiceDiscoveryManager.getInstanceFor(getConnection());
    }


    @Override
    public XMPPProtocolState logout() {
        // The connection is closed before the offline state is returned, so the state machine
        // moves to offline with no open connection.
        closeConnection();
        return new XMPPProtocolStateOffline(this.getStateMachine());
    }


    @Override
    public State getState() {
        return State.ONLINE;
    }


    @Override
    public XMPPProtocolState registerPushToken(String pushToken, String pushTokenType, PushTokenListener pushTokenListener) {
        // A new RegisterManager is created for each registration; the call blocks until the
        // response is known.
        RegisterManager registerManager = new RegisterManager(getConnection());
        RegisterManager.RegisterResponse response = registerManager.register(pushToken, pushTokenType);

        // Registration still runs when the listener is null; only the result is dropped.
        if (pushTokenListener != null) {
            if (response == RegisterManager.RegisterResponse.OK) {
                pushTokenListener.registerPushTokenSuccess();
            } else if (response == RegisterManager.RegisterResponse.ERROR_BAD_TOKEN) {
                // ERROR_BAD_TOKEN reports error with true; every other non-OK response reports
                // false.
                pushTokenListener.registerPushTokenError(true);
            } else {
                pushTokenListener.registerPushTokenError(false);
            }
        }

        return this;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public XMPPProtocolState registerSms(Callback<Void, Throwable> callback) {
        // Like registerPushToken, this blocks on the server call and reports to the callback
        // before returning.
        RegisterManager registerManager = new RegisterManager(getConnection());
        try {
            registerManager.registerSms();
            callback.onSuccess(null);
        } catch (Throwable ex) {
            // Catching Throwable sends any failure, including runtime errors, to the callback
            // instead of the caller.
            callback.onError(ex);
        }
        return this;
    }


    /** {@inheritDoc} */
    @Override
    public XMPPProtocolState addContacts(List<Contact> addressBook, BuddyListener buddyListener) {
        try {
            // Uploads the address book and passes the server's buddy list and its version to the
            // listener; only IOException is routed to onError.
            AgendaManager agendaManager = new AgendaManager(getConnection(), debug);
            BuddyResult buddyResult = agendaManager.addContacts(addressBook);
            buddyListener.onSuccess(buddyResult.getVersion(), buddyResult.getBuddyList());
        } catch (IOException e) {
            buddyListener.onError(e);
        }
        return this;
    }


    @Override
    public XMPPProtocolState getContacts(@Nullable String currentVersion, @Nullable String newVersion,
                                         @Nonnull BuddyListener buddyListener) {

        try {
            // Without a known server version, the version is first fetched, after checking that
            // the connection has a logged-in user.
            if (newVersion == null) {
                XMPPConnection connection = getConnection();
                verifyConnection(connection);
                AgendaManager agendaManager = new AgendaManager(connection, debug);
                newVersion = agendaManager.requestVersion();
            }
            // The full buddy list is fetched only when the versions differ or the local version is
            // unknown, e.g. current "6" and server "7" downloads it.
            if (currentVersion == null || !currentVersion.equals(newVersion)) {
                AgendaManager agendaManager = new AgendaManager(getConnection(), debug);
                BuddyResult buddyResult = agendaManager.requestBuddies();
                buddyListener.onSuccess(buddyResult.getVersion(), buddyResult.getBuddyList());
            } else {
                // Matching versions, e.g. both "7", report success with the version and a null
                // buddy list, meaning the local list is current.
                buddyListener.onSuccess(newVersion, null);
            }
        } catch (IOException | IllegalArgumentException e) {
            buddyListener.onError(e);
        }

        return this;
    }


    private void verifyConnection(XMPPConnection connection) throws NoConnectionException {
        // A null user means the connection is not authenticated, so the version request is not
        // attempted.
        if (connection.getUser() == null) {
            throw new NoConnectionException("User unavailable");
        }
    }


    /** {@inheritDoc} */
    @Override
    public XMPPProtocolState getUploadUrlsForFiles(List<XFile> xFiles, String from,
                                                   Callback<List<XFile>, Throwable> uploadUrlsCallback) {

        // Any exception in this block, including the checks below, is reported through onError
        // rather than thrown.
        try {
            FileExchangeManager fileExchangeManager = new FileExchangeManager(getConnection());
            UploadUrlsResultIQ uploadUrlsResultIQ = fileExchangeManager.requestUploadUrls(xFiles, from);
            List<XFile> xFilesResult = uploadUrlsResultIQ.getFiles();
            // check if count of xfiles is correct
            if (xFiles.size() != xFilesResult.size()) {
                throw new Exception("Incorrect number of XFile received");
            }
            // map received urls for each XFile
            for (XFile xFile : xFiles) {
                // Files are matched by file id, not by position; if ids repeat, the last matching
                // result wins.
                for (XFile xFileResult : xFilesResult) {
                    if (xFile.getFileId().equals(xFileResult.getFileId())) {
                        xFile.setChunked(xFileResult.getChunked());
                        xFile.setChunkSize(xFileResult.getChunkSize());
                        xFile.setUploadUrl(xFileResult.getUploadUrl());
                        // The uploaded chunk count is reset to 0 for every matched file, so its
                        // upload restarts from the beginning.
                        xFile.setUploadedChunks(0);
                    }
                }
            }

            // check if all urls present for each file
            for (XFile xFile : xFiles) {
                // Catches files the server returned incomplete or did not match by id, unless they
                // already had a chunk size and upload URL.
                if (xFile.getChunkSize() == null || xFile.getUploadUrl() == null) {
                    throw new Exception("Chunksize or uploadurl missing");
                }
            }
            // The caller's own XFile objects, updated in place, are passed back.
            uploadUrlsCallback.onSuccess(xFiles);
        } catch (Exception ex) {
            uploadUrlsCallback.onError(ex);
        }
        return this;
    }


    @Override
    public XMPPProtocolState getDownloadUrlsForFiles(List<XFile> xFiles, String from,
                                                     Callback<List<XFile>, Throwable> downloadUrlsResultIQListener) {
        try {
            FileExchangeManager fileExchangeManager = new FileExchangeManager(getConnection());
            DownloadUrlsResultIQ downloadUrlsResultIQ = fileExchangeManager.requestDownloadUrls(xFiles, from);
            List<XFile> xFilesWithUrl = downloadUrlsResultIQ.getFiles();
            ArrayList<XFile> updatedFiles = new ArrayList<>();
            // Results are paired with the request by position: result i's download URL is copied
            // onto input file i.
            for (int i = 0; i < xFilesWithUrl.size(); i++) {
                XFile file = xFiles.get(i);
                file.setDownloadUrl(xFilesWithUrl.get(i).getDownloadUrl());
                // updatedFiles holds as many files as the server returned, in request order.
                updatedFiles.add(file);
            }
            downloadUrlsResultIQListener.onSuccess(updatedFiles);
        } catch (SmackException | XMPPException ex) {
            // Only Smack and XMPP exceptions reach the listener here.
            downloadUrlsResultIQListener.onError(ex);
        }

        return this;
    }


    @Override
    public XMPPProtocolState getDownloadUrlForFile(XFile xFile, String from,
                                                   Callback<XFile, Throwable> downloadUrlResultIQListener) {
        try {
            FileExchangeManager fileExchangeManager = new FileExchangeManager(getConnection());
            // A one-element request reuses the multi-file call; the first returned file supplies
            // the URL.
            List<XFile> xFiles = Collections.singletonList(xFile);
            DownloadUrlsResultIQ downloadUrlsResultIQ = fileExchangeManager.requestDownloadUrls(xFiles, from);
            XFile xFileWithUrl = downloadUrlsResultIQ.getFiles().get(0);
            xFile.setDownloadUrl(xFileWithUrl.getDownloadUrl());
            // The caller's XFile is updated in place and passed back on success.
            downloadUrlResultIQListener.onSuccess(xFile);
        } catch (SmackException | XMPPException | IllegalArgumentException e) {
            // IllegalArgumentException is also reported through the listener, unlike in the
            // multi-file variant.
            downloadUrlResultIQListener.onError(e);
        }
        return this;
    }

    /* Private Request Classes */

    private class DiscoverFeatureRequest implements Runnable {
        /**
         * The feature to look for and the listener that receives the answer, fixed at
         * construction.
         */
        private String featureID;
        private DiscoveryListener discoveryListener;


        public DiscoverFeatureRequest(final String featureID, final DiscoveryListener discoveryListener) {
            this.featureID = featureID;
            this.discoveryListener = discoveryListener;
        }


        @Override
        public void run() {
            // Stays false when the server returns no discovery info, so a missing answer is
            // reported as unsupported.
            boolean isSupported = false;
            // Get the Discovery Manager.
            final ServiceDiscoveryManager discoverManager = getServiceDiscoveryManager();
            try {
                // Get the Discovery Information.
                final DiscoverInfo discoverInfo = discoverManager.discoverInfo(getConnection().getServiceName());
                if (discoverInfo != null) {
                    isSupported = discoverInfo.containsFeature(featureID);
                }
            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException
                    | SmackException.NotConnectedException e) {
                // On a failed lookup only the error callback is called; the return skips
                // featureSupportResponse, so exactly one listener method runs.
                discoveryListener.errorLookingUpFeatureSupport(featureID);
                return;
            }
            discoveryListener.featureSupportResponse(featureID, isSupported);
        }
    }
}
