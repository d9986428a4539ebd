/*
 * Abstract base for the states of an XMPP protocol state machine, where every operation except
 * sendDeliveredAcknowledgement and getState returns an XMPPProtocolState, so an implementation can
 * hand back itself or a successor state. Connection setup, login, messaging, acknowledgements,
 * contact handling, push registration, feature discovery and file URL lookups all go through this
 * one contract. getState reports which phase an instance represents. Subclasses share one static
 * background executor through executeOnBackgroundThread.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.AcknowledgementListener;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;
import com.meltarix.portal.mobilemessenger.protocol.BuddyListener;
import com.meltarix.portal.mobilemessenger.protocol.Contact;
import com.meltarix.portal.mobilemessenger.protocol.DiscoveryListener;
import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;

import org.jivesoftware.smack.ConnectionListener;

public abstract class XMPPProtocolState {
    /**
     * Static, so one single-thread executor serves every state instance; tasks run one at a time,
     * in submission order, off the caller's thread.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    protected void executeOnBackgroundThread(Runnable task) {
        executor.execute(task);
    }

    /**
     * The three phases a concrete state can report from getState.
     */
    public enum State {
        OFFLINE,
        WAITING_FOR_AUTH,
        ONLINE
    }

    /**
     * Returns the state to use after connecting; in the offline state this is a new
     * waiting-for-auth state holding the opened connection.
     */
    abstract public XMPPProtocolState connect(ConnectionFactory factory, HostnameVerifier hostnameVerifier, String domain, int port,
                                              ConnectionListener connectionListener) throws IOException;
    abstract public XMPPProtocolState login(String username, String password, String deviceID, XMPPChatListener chatListener) throws IOException;
    abstract public XMPPProtocolState sendPing() throws IOException;
    abstract public XMPPProtocolState sendMessage(String id, String receiver, String message, String resource) throws IOException;
    abstract public XMPPProtocolState sendFileMessage(String id, String receiver, ChatMessage.FileMediaType mediaType,
                                                      List<XFile> files, String resource) throws IOException;
    abstract public XMPPProtocolState sendInvite(String id, String phoneNumber, String inviteText, Callback<Void, InvitationError> listener) throws IOException;
    abstract public XMPPProtocolState sendReadAcknowledgement(List<ChatMessage> chatMessages,
                                                              AcknowledgementListener listener) throws IOException;

    /**
     * Unlike the other operations it returns void, so sending a delivered acknowledgement can
     * never change the state.
     */
    abstract public void sendDeliveredAcknowledgement(ChatMessage chatMessage) throws IOException;

    abstract public XMPPProtocolState logout();
    abstract public XMPPProtocolState isFeatureSupported(String id, DiscoveryListener discoveryListener);
    abstract public XMPPProtocolState registerPushToken(String pushToken, String pushService, PushTokenListener listener);
    abstract public XMPPProtocolState registerSms(Callback<Void, Throwable> statusListener);
    abstract public XMPPProtocolState addContacts(List<Contact> contacts, BuddyListener listener);
    abstract public XMPPProtocolState getContacts(String currentVersion, String remoteVersion, BuddyListener listener);
    /**
     * The three file URL methods take a Callback, so results and errors can arrive through the
     * listener rather than as a return value or exception.
     */
    abstract public XMPPProtocolState getUploadUrlsForFiles(List<XFile> files, String replyJid, Callback<List<XFile>, Throwable> uploadUrlsListener);
    abstract public XMPPProtocolState getDownloadUrlsForFiles(List<XFile> files, String replyJid, Callback<List<XFile>, Throwable> downloadUrlsListener);
    abstract public XMPPProtocolState getDownloadUrlForFile(XFile file, String replyJid, Callback<XFile, Throwable> downloadUrlListener);

    abstract public State getState();
}
