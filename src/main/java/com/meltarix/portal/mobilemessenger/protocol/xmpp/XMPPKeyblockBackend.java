/*
 * Handles the key-exchange traffic of the encrypted messenger over XMPP. It uploads the own public
 * key, fetches a peer's public key and checks its size, and sends keyblocks as chat or groupchat
 * messages. It also pulls keyblocks out of incoming raw messages and pages older chat history
 * through the HistoryManager plugin. Sending a keyblock records its stanza id in messageIdsToAck.
 * isKeyblockAck later consumes that id when an archived acknowledgement with the same id arrives,
 * so the two methods must see the same id.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockBackend;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.protocol.KeyblockTO;
import com.meltarix.portal.mobilemessenger.protocol.MessageCategory;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;
import com.meltarix.portal.mobilemessenger.protocol.UserIdSource;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.ArchivedExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.NoPushExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.KeyblockExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.PublicKeyQueryIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.PublicKeyQueryResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.PublicKeySetIQ;
import com.meltarix.portal.mobilemessenger.util.JidFromParser;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.util.XmppStringUtils;

public class XMPPKeyblockBackend extends XMPPGenericBackend implements KeyblockBackend {

    /**
     * Ids of sent keyblocks still waiting for their archived acknowledgement. The copy-on-write
     * set lets senders and the incoming-message path touch it from different threads without extra
     * locking, and it holds each id at most once.
     */
    Set<String> messageIdsToAck = new CopyOnWriteArraySet<>();

    public XMPPKeyblockBackend(Protocol protocol, UserIdSource userIdSource) {
        super(protocol, userIdSource);
    }

    @Override
    public void sendPublicKey(byte[] publicKey, Callback<Void, Exception> callback) {
        // The raw key bytes travel Base64-encoded in the IQ. The same wrapper is passed twice, as
        // both handlers, so the caller's callback hears of success and of failure.
        PublicKeySetIQ iq = new PublicKeySetIQ();
        iq.setPublicKey(StringUtils.toBase64(publicKey));

        VoidCallbackWrapper callbackWrapper = new VoidCallbackWrapper(callback);
        sendIqOnline(iq, callbackWrapper, callbackWrapper);
    }

    @Override
    public void requestPublicKey(String peerJid, @Nullable byte[] publicKeyId, Callback<PublicKeyResponse, Exception> callback) {
        // Only the localpart is sent. For "alice@host/res" this gives "alice". For an input that
        // is already "alice", parseLocalpart finds no '@' and returns "", so the value is kept as
        // it is.
        String localpart = XmppStringUtils.parseLocalpart(peerJid);
        if(!localpart.isEmpty()) {
            peerJid = localpart;
        }
        PublicKeyQueryIQ iq = new PublicKeyQueryIQ();
        iq.setJid(peerJid);
        if (publicKeyId != null) {
            iq.setPublicKeyId(StringUtils.toBase64(publicKeyId));
        }

        // The anonymous callback below can only capture an effectively final variable, and peerJid
        // may have been reassigned above.
        String finalPeerJid = peerJid;
        GenericCallbackWrapper<PublicKeyResponse> callbackWrapper = new GenericCallbackWrapper<PublicKeyResponse>(callback) {
            @Override
            public void processPacket(Stanza packet) {
                if (debug) {
                    LOG.info("Got PK response: " + packet.getStanzaId());
                }
                // A wrong packet type (ClassCastException) or bad Base64 also lands in the catch
                // and reaches the caller as onError, so the callback is always called exactly once
                // here.
                try {
                    PublicKeyQueryResultIQ resultIQ = (PublicKeyQueryResultIQ) packet;
                    byte[] key = StringUtils.decodeBase64(resultIQ.getKey());
                    byte[] keyId = StringUtils.decodeBase64(resultIQ.getKeyId());
                    // public key must be 32 bytes, key id 16 bytes
                    if (key.length == 32 && keyId.length == 16) {
                        this.callback.onSuccess(new PublicKeyResponse(keyId, key));
                    } else {
                        this.callback.onError(new Exception("Illegal key size " + key.length + "/" + keyId.length + " for " + finalPeerJid));
                    }
                } catch (Exception e) {
                    this.callback.onError(e);
                }
            }
        };
        sendIqOnline(iq, callbackWrapper, callbackWrapper);
    }

    @Override
    public void sendKeyblock(String toJid, KeyblockTO keyblockTO, boolean isGroup) throws IOException {
        String id = keyblockTO.id;
        // Fails before anything is built or sent, because the id is both the stanza id and the key
        // that isKeyblockAck matches on.
        if (id == null) {
            throw new NullPointerException("KB ID is null");
        }

        Message message = new Message();
        message.setStanzaId(id);
        message.addExtension(new KeyblockExtension(keyblockTO));
        message.addExtension(new NoPushExtension());
        message.setFrom(getUserIdOrThrowIOException());
        message.setTo(toJid);
        // The message type follows the isGroup flag. probeCategory only reports KEYBLOCK for chat
        // or groupchat messages.
        message.setType(isGroup ? Message.Type.groupchat : Message.Type.chat);
        DeliveryReceiptRequest.addTo(message);
        message.setBody("DUMMY_MESSAGE_BODY");

        // The id is registered before sending, so an acknowledgement that arrives quickly, even
        // during the wait below, is still recognised.
        messageIdsToAck.add(id);

        sendStanzaAndWaitForAck(message);
    }

    @Override
    @Nullable
    public KeyblockTO extractKeyblockFromIncomingMessage(RawMessage rawMessage) {
        KeyblockTO keyblockTO = null;
        // Messages of any other category yield null rather than an exception.
        if (rawMessage.getCategory() == MessageCategory.KEYBLOCK) {
            Message message = (Message) rawMessage.getMessage();
            ExtensionElement extension = message.getExtension(KeyblockExtension.ELEMENT_NAME, KeyblockExtension.NAME_SPACE);
            // A KEYBLOCK message whose extension is missing (null fails instanceof) or of another
            // class is a hard error.
            if (extension instanceof KeyblockExtension) {
                KeyblockExtension keyblockExtension = (KeyblockExtension) extension;
                keyblockTO = keyblockExtension.getKeyblock();
            } else {
                throw new IllegalStateException("Unexpected extension: " + extension);
            }
            // The parser is per thread and holds its result, so parseFrom and getFromPeer must run
            // back to back on the same thread.
            JidFromParser fromParser = JidFromParser.getThreadLocalInstance();
            fromParser.parseFrom(message, getUserId());
            keyblockTO.senderJid = fromParser.getFromPeer();
        }

        return keyblockTO;
    }

    /**
     * Time of the last history sync started from here, in epoch milliseconds. Starting at 0 means
     * the first request always triggers a sync.
     */
    private long lastTimeHistoryTriggered;

    @Override
    public void requestMoreMessagesFromHistory(Chat chat, int maxResults, final Callback<Void, Exception> callback) {
        if (chat.getSyncOldestComplete()) {
            callback.onError(new Exception("Already loaded all messages from history, cannot resolve more"));
            return;
        }

        HistoryManager historyManager = protocol.getPlugin(HistoryManager.class);
        String archiveId = chat.getSyncOldestArchiveId();
        // Without an archive id there is no anchor for "messages before", so the method can only
        // start the initial sync.
        if (archiveId != null) {
            historyManager.requestMessagesBefore(chat.getName(), chat.getType(), archiveId, maxResults, new Callback<Integer, Exception>() {
                @Override
                public void onSuccess(Integer payload) {
                    // The Integer payload from the history request is dropped, and the caller only
                    // learns that the request succeeded.
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Exception exception) {
                    callback.onError(exception);
                }
            });
        } else {
            long now = System.currentTimeMillis();
            // Throttles the sync to once per 60 seconds. Calls at t=0, t=30s and t=61s trigger a
            // sync at 0 and 61s only. The caller gets an error either way and has to retry later.
            if (now - lastTimeHistoryTriggered > 60_000) {
                lastTimeHistoryTriggered = now;
                historyManager.triggerHistorySync();
            }
            callback.onError(new RuntimeException("Initial history sync not yet done, please try later"));
        }
    }

    @Override
    public boolean isKeyblockAck(RawMessage rawMessage) {
        Object message = rawMessage.getMessage();
        if (message instanceof Message && ((Message) message).hasExtension(ArchivedExtension.ELEMENT_NAME, ArchivedExtension.NAME_SPACE)) {
            String messageStanzaId = ((Message) message).getStanzaId();
            // remove returns true only for an id that is still pending, so a second
            // acknowledgement for the same id, or one for an unknown id, yields false.
            return messageIdsToAck.remove(messageStanzaId);
        } else {
            return false;
        }
    }
}
