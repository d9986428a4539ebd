package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.KeyblockKey;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.List;

/**
 * Storage access for encrypted data, public keys, keyblocks and keyblock keys. The public key
 * recheck interval is 5 * 60 * 1000 = 300000 ms, which is five minutes.
 */
public interface EncryptedDataManager {

    /**
     * Interval in milliseconds after which we re-query the backend for public keys.
     */
    int PUBLIC_KEY_RECHECK_INTERVAL = 5 * 60 * 1000;

    void insert(final EncryptedData encryptedData);

    /**
     * Load EncryptedData object from database.
     */
    EncryptedData loadEncryptedData(final long id);

    /**
     * Deletes a single record by its internal id.
     */
    void deleteEncryptedData(final long encryptedDataId);

    /**
     * List variant of the delete above, taking internal ids of EncryptedData records.
     */
    void deleteEncryptedData(final List<Long> encryptedDataIds);

    /**
     * Load the public key.
     *
     * @param publicKeyId the public key identifier
     * @return the public key, or null of there was no public key with the given id
     */
    PublicKey loadPublicKey(final byte[] publicKeyId);

    /**
     * Returns the public key if it is still current. Returns null, if there is no public key with the given id, or if
     * the public key has been invalidated (because a later public key has been seen).
     */
    PublicKey loadCurrentPublicKey(final String userId);

    /**
     * Batch form of loadCurrentPublicKey, taking one user id per entry.
     */
    List<PublicKey> loadCurrentPublicKeys(final List<String> userIds);

    /**
     * Store the public key.
     */
    void insertOrReplace(final PublicKey publicKey);

    /**
     * Update corresponding local {@link PublicKey}s.
     */
    void update(final PublicKey publicKey);

    /**
     * A stored keyblock with the same key is replaced rather than duplicated.
     */
    void insertOrReplace(final Keyblock keyblock);

    /**
     * Update given {@link Keyblock}s record with overwriting all props.
     */
    void update(final Keyblock keyblock);

    /**
     * Load the Keyblock with given keyblockId.
     */
    Keyblock loadKeyblock(final byte[] keyblockId);

    /**
     * Load the newest {@link Keyblock} corresponding to an {@link KeyblockKey} of given userId.
     */
    Keyblock loadCurrentKeyblock(final String userId);

    /**
     * Load all {@link Keyblock}s, containing an {@link KeyblockKey} that is encrypted using the given public key id,
     * that have pending, encrypted data ({@link ChatMessage.FailureReason#ENCRYPTION_BAD_KEY}).
     *
     * @param myPublicKeyId public key id that is encrypted to
     * @param peerPublicKeyId the peer's public key id, can be null to skip that check
     */
    List<Keyblock> loadKeyblocksToDecrypt(byte[] myPublicKeyId, byte[] peerPublicKeyId);

    /**
     * Unlike loadKeyblocksToDecrypt, this takes no public key or key id filter.
     */
    List<Keyblock> loadKeyblocksWithPendingEncryptedData();

    /**
     * Load {@link KeyblockKey}s of current {@link Keyblock} for given userId.
     */
    KeyblockKey loadCurrentKeyblockKey(final String userId);

    /**
     * Returns users for whom no usable public key is stored, so their keys can be requested again.
     */
    List<UserDetails> loadUserDetailsWithoutValidPublicKey();

    /**
     * Load the {@link KeyblockKey} for the given pair of my and the peer's public key ids.
     */
    KeyblockKey loadKeyblockKey(final byte[] myPublicKeyId, final byte[] peerPublicKeyId);

    /**
     * Lookup by internal row id, unlike the overload above that matches on the two public key
     * ids.
     */
    KeyblockKey loadKeyblockKey(final long id);

    void insertOrReplace(final KeyblockKey keyblockKey);

    /**
     * Messages still waiting for this keyblock before they can be decrypted.
     */
    List<ChatMessage> loadMessagesToDecryptForKeyblock(byte[] keyblockId);

    /**
     * File counterpart of loadMessagesToDecryptForKeyblock.
     */
    List<XFile> loadFilesToDecryptForKeyblock(byte[] keyblockId);

    // debug
    void debugDump();
}
