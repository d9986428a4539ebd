package com.meltarix.android.pgp.openpgp;

/**
 * Interface to provide meta information about a given keychain
 */
public interface PGPMetaKeyWrapper {

    /**
     * Return true if the key is used for encryption
     *
     * @return true in case of encryption, otherwise false
     */
    boolean isEncryptionKey();

    /**
     * Return true if the key is used for signing
     *
     * @return true in case of signing, otherwise false
     */
    boolean isSigningKey();

    /**
     * If the key has been revoked or not
     */
    boolean isRevoked();

    /**
     * Return if the public key is expired
     */
    boolean isExpired();

    /**
     * Return the fingerprint as upper case hex string
     *
     * @return String containing the fingerprint
     */
    String getFingerprintEncoded();

    /**
     * @return the creation date of this key as long
     */
    long getCreationDate();

    /**
     *
     * @return the expires date of this key as long. If the key never expires, "0" will be returned.
     */
    long getExpiresAt();

    /**
     * Return the type of this key, e.g. public or private
     *
     * @return the type as string
     */
    String getType();
}
