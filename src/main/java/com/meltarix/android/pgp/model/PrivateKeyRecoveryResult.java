/*
 * Mutable result of recovering a private key. It holds the secret key ring, a key-sync flag and a
 * password, and its result code can be changed after construction.
 */
package com.meltarix.android.pgp.model;

import org.spongycastle.openpgp.PGPSecretKeyRing;

/**
 * Model object for the private key recovery result.
 */
public class PrivateKeyRecoveryResult extends CryptoResult {

    private PGPSecretKeyRing secretKeyRing;

    private boolean pgpKeySyncEnabled;

    private String password;

    /**
     * The signature status is always 0. The sync flag starts false and the password starts null
     * until they are set.
     */
    public PrivateKeyRecoveryResult(PGPSecretKeyRing secretKeyRing, int resultCode) {
        super(resultCode, 0);

        this.secretKeyRing = secretKeyRing;
    }

    public void setSecretKeyRing(PGPSecretKeyRing privateKey) {
        secretKeyRing = privateKey;
    }

    public PGPSecretKeyRing getSecretKeyRing() {
        return secretKeyRing;
    }

    public boolean isPgpKeySyncEnabled() {
        return pgpKeySyncEnabled;
    }

    public void setPgpKeySyncEnabled(boolean pgpKeySyncEnabled) {
        this.pgpKeySyncEnabled = pgpKeySyncEnabled;
    }

    public void setPassword(String tmpPassword) {
        this.password = tmpPassword;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Overwrites the inherited code in place.
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

}
