/*
 * Declares the client-side messaging operations: connecting and logging in to an XMPP server, and
 * sending text, file, ping, receipt and invitation messages. It also covers getting file upload
 * and download URLs, managing contacts, push tokens and listeners, and reaching plugins and helper
 * connections. Many operations return nothing and report their outcome through a Callback or
 * listener argument instead.
 */
package com.meltarix.portal.mobilemessenger.protocol;

import com.meltarix.portal.mobilemessenger.AcknowledgementListener;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.ProtocolListener;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPProtocolState;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

public interface Protocol {
    void connect(String xmppServer, int xmppPort) throws IOException;

    void login(String userId, String password, String resource) throws IOException;

    void logout();

    DatabaseConnection getDatabaseConnection();

    AddressBookConnection getAddressBookConnection();

    FileExchangeProvider getFileExchangeProvider();

    void executeOnBackgroundThread(Runnable r);

    void sendMessage(String messageId, String to, String text, String resource) throws IOException;

    /**
     * The outcome arrives through the callback, either a list of XFile on success or a Throwable
     * on failure, as its type parameters declare.
     */
    void getUploadUrlsForFiles(List<XFile> fileList, String to, Callback<List<XFile>, Throwable> callback);

    /**
     * The answer arrives through the DiscoveryListener rather than a return value.
     */
    void isFeatureSupported(String feature, DiscoveryListener listener);

    void sendFileMessage(String messageId, String to, ChatMessage.FileMediaType mediaType, List<XFile> xFileList,
                         String resource) throws IOException;

    void sendPing() throws IOException;

    void sendDeliveredAcknowledgement(@Nonnull ChatMessage message) throws IOException;

    /**
     * Neither the list nor the listener may be null.
     */
    void sendRead(@Nonnull List<ChatMessage> messages, @Nonnull AcknowledgementListener acknowledgementListener)
            throws IOException;

    /**
     * Registers a push token together with a mobile OS identifier; the outcome reaches the
     * PushTokenListener.
     */
    void registerPushToken(String pushToken, String mobileOSId, PushTokenListener pushTokenListener);

    void removeProtocolListener(ProtocolListener protocolListener);

    void addProtocolListener(ProtocolListener listener);

    boolean isDebug();

    <T> T getPlugin(Class<T> clazz);

    void getDownloadUrlsForFiles(List<XFile> fileList, String user, Callback<List<XFile>, Throwable> callback);

    void getDownloadUrlForFile(XFile file, String user, Callback<XFile, Throwable> callback);

    /**
     * Invitation failures are typed as InvitationError in the callback, while transport problems
     * can still throw IOException.
     */
    void sendInvitation(String id, String phone, String body, Callback<Void, InvitationError> callback)
            throws IOException;

    void sendXMPPFileMessage(ChatMessage message, List<XFile> files, Callback<List<XFile>, Throwable> callback)
            throws IOException;

    XMPPProtocolState.State getStateId();

    /**
     * Takes a local and a remote version string; results arrive through the BuddyListener.
     */
    void getContacts(String currentVersion, String remoteVersion, BuddyListener buddyListener);

    void addContacts(List<Contact> contactUpdateList, BuddyListener buddyListener);

    String generateUniqueID();

    /**
     * Completion or a Throwable arrives through the callback; Void means success carries no value.
     */
    void registerSms(Callback<Void, Throwable> callback);
}
