package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Curve25519 key agreement (X25519, RFC 7748) with 32-byte public keys, done by the Java runtime's
 * security provider.
 */
public final class ECDHCryptoLib {

    static final String ALGORITHM = "X25519";
    static final int KEY_LENGTH = 32;

    /** The X.509 encoding of an X25519 public key is this prefix followed by the 32 key bytes. */
    private static final byte[] X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00};

    private ECDHCryptoLib() {
    }

    /**
     * The runtime provides X25519 itself, so no native library is loaded; this only checks that
     * the key agreement is available.
     */
    public static void loadLibrary(Context context, ReLinker.Logger logger) {
        try {
            logger.log(ALGORITHM + " key agreement provided by " + KeyAgreement.getInstance(ALGORITHM).getProvider());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " key agreement unavailable", e);
        }
    }

    static KeyPair generateKeyPair() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
    }

    static byte[] toRawPublicKey(PublicKey publicKey) {
        byte[] encoded = publicKey.getEncoded();
        return Arrays.copyOfRange(encoded, encoded.length - KEY_LENGTH, encoded.length);
    }

    static PrivateKey toPrivateKey(byte[] pkcs8) throws GeneralSecurityException {
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /**
     * @return the 32-byte shared secret of the private key and the peer's raw public key
     */
    static byte[] calculateAgreement(PrivateKey privateKey, byte[] peerPublicKey) throws GeneralSecurityException {
        if (peerPublicKey == null || peerPublicKey.length != KEY_LENGTH) {
            throw new GeneralSecurityException("Invalid public key");
        }
        byte[] encoded = Arrays.copyOf(X509_PREFIX, X509_PREFIX.length + KEY_LENGTH);
        System.arraycopy(peerPublicKey, 0, encoded, X509_PREFIX.length, KEY_LENGTH);
        PublicKey peerKey = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        KeyAgreement agreement = KeyAgreement.getInstance(ALGORITHM);
        agreement.init(privateKey);
        agreement.doPhase(peerKey, true);
        return agreement.generateSecret();
    }
}
