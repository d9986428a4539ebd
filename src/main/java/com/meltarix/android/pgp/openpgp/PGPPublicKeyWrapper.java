/*
 * Wraps a public key for the key list and reports its type as "public". Keys taken from a ring are
 * wrapped together with the ring's master wrapper. A master key is wrapped with a null master.
 */
package com.meltarix.android.pgp.openpgp;

import org.spongycastle.openpgp.PGPPublicKey;

/**
 * A wrapper class to decorate the input {@link PGPPublicKey}
 */
public class PGPPublicKeyWrapper extends PGPKeyWrapper {

    private PGPPublicKeyWrapper(PGPPublicKey pgpPublicKey, PGPKeyWrapper masterKey) {
        super(pgpPublicKey, masterKey);
    }

    public static PGPPublicKeyWrapper wrapPGPPublicKey(PGPPublicKey pgpPublicKey, PGPKeyWrapper masterKey) {
        return new PGPPublicKeyWrapper(pgpPublicKey, masterKey);
    }

    public static PGPPublicKeyWrapper wrapPGPMasterKey(PGPPublicKey masterPGPPublicKey) {
        return new PGPPublicKeyWrapper(masterPGPPublicKey, null);
    }

    @Override
    public String getType() {
        return "public";
    }

}
