/*
 * Wraps a secret key for the key list and reports its type as "private". Only the secret key's
 * public part is passed to the base wrapper, and this class keeps no reference to the secret key.
 */
package com.meltarix.android.pgp.openpgp;

import org.spongycastle.openpgp.PGPSecretKey;

/**
 * A wrapper class to decorate the input {@link PGPSecretKey}
 */
class PGPSecretKeyWrapper extends PGPKeyWrapper {

    private PGPSecretKeyWrapper(PGPSecretKey pgpSecretKey, PGPKeyWrapper masterKey) {
        super(pgpSecretKey.getPublicKey(), masterKey);
    }

    public static PGPSecretKeyWrapper wrapPGPSecretKey(PGPSecretKey pgpSecretKey, PGPKeyWrapper masterKey) {
        return new PGPSecretKeyWrapper(pgpSecretKey, masterKey);
    }

    @Override
    public String getType() {
        return "private";
    }
}
