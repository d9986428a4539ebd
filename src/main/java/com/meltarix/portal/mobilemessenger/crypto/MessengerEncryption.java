package com.meltarix.portal.mobilemessenger.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * End-to-end encryption of the messenger: this device's key pair, the key agreement with a peer's
 * public key, and the symmetric encryption with a key and a MAC key (each 32 bytes).
 */
public interface MessengerEncryption {

    /** This device's public key; an IOException if its key pair cannot be read or stored. */
    byte[] getPublicKey() throws IOException;

    /** The id of this device's public key, as createPublicKeyId gives it. */
    byte[] getPublicKeyId() throws IOException;

    /** The id of a public key (at least 8 bytes), computed from the key itself. */
    byte[] createPublicKeyId(byte[] publicKey);

    /**
     * Agrees a secret with the peer's public key and derives the keys for messages from one JID to
     * the other: index 0 is the encryption key, index 1 the MAC key. The peer derives the same
     * keys with the JIDs in the same order.
     */
    byte[][] generateSharedSecret(String fromJid, String toJid, byte[] peerPublicKey)
            throws IOException, GeneralSecurityException;

    EncryptionResult encryptBytes(byte[] data, byte[] key, byte[] macKey);

    /**
     * @throws GeneralSecurityException if the MAC does not match
     */
    byte[] decryptBytes(byte[] ciphertext, byte[] iv, byte[] mac, byte[] key, byte[] macKey) throws GeneralSecurityException;

    EncryptionResult encryptString(String text, byte[] key, byte[] macKey);

    /**
     * @throws SecurityException if the MAC does not match, that is the key is wrong
     */
    String decryptString(EncryptionResult encrypted, byte[] key, byte[] macKey) throws GeneralSecurityException;

    /** Writes the ciphertext to the file; the IV and MAC are returned. */
    EncryptionProperties encryptStreamToFile(InputStream in, File fileOut, byte[] key, byte[] macKey)
            throws GeneralSecurityException, IOException;

    /**
     * A stream of the decrypted data; reading its end throws an IOException if the MAC does not
     * match.
     */
    InputStream getDecryptingStream(InputStream in, byte[] iv, byte[] mac, byte[] key, byte[] macKey)
            throws GeneralSecurityException, IOException;
}
