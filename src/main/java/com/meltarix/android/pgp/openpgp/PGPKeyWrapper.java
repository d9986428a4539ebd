/*
 * Wraps one OpenPGP public key and caches its id, master flag, creation time and expiry as
 * millisecond values when constructed. A subkey keeps a reference to its master key wrapper;
 * isRevoked and isExpired consult that wrapper, so a revoked or expired master also marks its
 * subkeys. Encryption and signing capability come from the key flags of the newest relevant
 * self-signature, computed lazily by getKeyUsage. When there are no flags, they fall back to the
 * key's algorithm.
 */
package com.meltarix.android.pgp.openpgp;

import java.util.Iterator;
import java.util.Locale;

import org.spongycastle.bcpg.SignatureSubpacketTags;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketVector;
import org.spongycastle.util.encoders.Hex;

/**
 * Wrapper for openpgp keys
 */
public abstract class PGPKeyWrapper implements PGPMetaKeyWrapper {

    protected PGPKeyWrapper(final PGPPublicKey publicKey, final PGPKeyWrapper masterKey) {
        this.publicKey = publicKey;
        // A null master means this key is the master, so masterKey points to itself.
        this.masterKey = masterKey == null ? this : masterKey;

        this.keyId = publicKey.getKeyID();
        this.isMasterKey = publicKey.isMasterKey();
        this.creationDate = this.getPublicKey().getCreationTime().getTime();
        final long validSecs = this.getPublicKey().getValidSeconds();
        // The library reports validity in seconds, so it is converted to milliseconds. Example:
        // creation at 1,000,000 ms and 86,400 valid seconds gives 87,400,000. Zero valid seconds
        // stores 0, meaning it never expires.
        this.expiresAt = validSecs != 0 ? (this.creationDate + (1000 * validSecs)) : 0;
    }

    private final PGPPublicKey publicKey;

    private final PGPKeyWrapper masterKey;

    private final long keyId;

    private final long creationDate;

    private final long expiresAt;

    /**
     * Internal cache
     */
    private final boolean isMasterKey;

    /**
     * Internal cache
     */
    private Integer cachedUsage;

    @Override
    public boolean isEncryptionKey() {
        // Non-zero key flags decide by the ENCRYPT_COMMS or ENCRYPT_STORAGE bits; without flags,
        // the library's algorithm-based check is used.
        return this.getKeyUsage().intValue() != 0 ? (this.getKeyUsage().intValue() & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0
                : this.publicKey.isEncryptionKey();
    }

    /**
     * Return the fingerprint as upper case hex string
     *
     * @return String containing the fingerprint
     */
    @Override
    public String getFingerprintEncoded() {
        return new String(Hex.encode(this.publicKey.getFingerprint())).toUpperCase(Locale.US);
    }

    /**
     * Return the encapsulated pgp key
     *
     * @return PGPPublicKey the pgp key
     */
    public PGPPublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * If the key has been revoked or not
     */
    @Override
    public boolean isRevoked() {
        // && binds tighter than ||, so a subkey counts as revoked when its master is revoked, and
        // any key counts as revoked when its own key is revoked.
        return !isMasterKey() && masterKey.isRevoked() || publicKey.isRevoked();
    }

    /**
     * Return the encryption algorithm this key is using
     */
    public int getAlgorithm() {
        return this.publicKey.getAlgorithm();
    }

    /**
     * Return if the public key is expired
     */
    @Override
    public boolean isExpired() {
        // A subkey also expires with its master. An expiry of 0 never expires.
        return !isMasterKey() && masterKey.isExpired() || (getExpiresAt() != 0 && getExpiresAt() < System.currentTimeMillis());
    }

    public long getKeyId() {
        return keyId;
    }

    @Override
    public long getCreationDate() {
        return creationDate;
    }

    /**
     *
     * @return Time (in ms) when the key will expire or 0 if never
     */
    @Override
    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isMasterKey() {
        return isMasterKey;
    }

    @Override
    public boolean isSigningKey() {
        // Non-zero flags decide by the SIGN_DATA bit; otherwise the algorithm decides.
        if (this.getKeyUsage().intValue() != 0) {
            return (this.getKeyUsage().intValue() & KeyFlags.SIGN_DATA) != 0;
        } else if (this.publicKey.getAlgorithm() == PGPPublicKey.RSA_GENERAL || // 1
                this.publicKey.getAlgorithm() == PGPPublicKey.RSA_SIGN || // 3
                this.publicKey.getAlgorithm() == PGPPublicKey.DSA || // 17
                this.publicKey.getAlgorithm() == PGPPublicKey.ECDSA || // 19
                this.publicKey.getAlgorithm() == PGPPublicKey.ELGAMAL_GENERAL) { // 20
            return true;
        }

        return false;
    }

    public Integer getKeyUsage() {
        // Computed on first call and reused afterwards.
        if (cachedUsage == null) {
            PGPSignature mostRecentSig = null;

            @SuppressWarnings("unchecked")
            final Iterator<PGPSignature> iter = publicKey.getSignatures();
            while (iter.hasNext()) {
                final PGPSignature sig = iter.next();
                // For a master key, only its own signatures count; a subkey's signatures are taken
                // from any issuer.
                if (publicKey.isMasterKey() && sig.getKeyID() != publicKey.getKeyID()) {
                    continue;
                }

                switch (sig.getSignatureType()) {
                case PGPSignature.DEFAULT_CERTIFICATION:
                case PGPSignature.NO_CERTIFICATION:
                case PGPSignature.CASUAL_CERTIFICATION:
                case PGPSignature.POSITIVE_CERTIFICATION:
                case PGPSignature.SUBKEY_BINDING:
                    if (mostRecentSig == null) {
                        mostRecentSig = sig;
                    } else {
                        // Keeps the newest certification or binding; on equal times the later one
                        // in iteration wins.
                        if (!mostRecentSig.getCreationTime().after(sig.getCreationTime())) {
                            mostRecentSig = sig;
                        }
                    }
                    break;
                default:
                }
            }

            // Usage is 0 when no such signature exists or it carries no KEY_FLAGS subpacket, which
            // makes the callers fall back to algorithm checks.
            cachedUsage = Integer.valueOf(0);
            if (mostRecentSig != null) {
                final PGPSignatureSubpacketVector hashed = mostRecentSig.getHashedSubPackets();

                if (hashed != null && hashed.getSubpacket(SignatureSubpacketTags.KEY_FLAGS) != null) {
                    cachedUsage = Integer.valueOf(hashed.getKeyFlags());
                }
            }
        }

        return cachedUsage;
    }

}
