package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.protocol.KeyblockTO;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Transport side of the keyblock exchange: it sends keyblocks and public keys and reads keyblocks
 * from incoming raw messages.
 */
public interface KeyblockBackend {

    /**
     * Send keyblocks to backend.
     *
     * @param toJid target JID of the key block.
     * @param newKeyblockTo the keyblock to send
     * @param isGroup true to send to a group chat, false for a one-to-one chat
     */
    void sendKeyblock(String toJid, KeyblockTO newKeyblockTo, boolean isGroup) throws IOException;

    /**
     * Returns the user id of this device.
     */
    String getUserId();

    KeyblockTO extractKeyblockFromIncomingMessage(RawMessage rawMessage);

    boolean isKeyblockAck(RawMessage rawMessage);

    void requestMoreMessagesFromHistory(Chat chat, int entries, Callback<Void, Exception> callback);

    /**
     * publicKeyId may be null. The result, or the failure, arrives through the callback and is
     * not returned.
     */
    void requestPublicKey(String jid, @Nullable byte[] publicKeyId, Callback<PublicKeyResponse,
            Exception> callback);

    /**
     * Sends a public key to server.
     * @param clientPublicKey public key
     * @param callback callback
     */
    void sendPublicKey(byte[] clientPublicKey, Callback<Void, Exception> callback);

    /**
     * Public key id and key bytes as received; the arrays are stored as given.
     */
    class PublicKeyResponse {
        public final byte[] publicKeyId;
        public final byte[] publicKey;

        public PublicKeyResponse(byte[] publicKeyId, byte[] publicKey) {
            this.publicKeyId = publicKeyId;
            this.publicKey = publicKey;
        }
    }
}
