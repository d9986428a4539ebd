/*
 * Builds the key list and the user-ID list for a secret key ring once, in the constructor. A
 * helper finds the master key and fills the user IDs along the way. The constructor then walks
 * every secret key in the ring. Each key whose public part passes the validity check against that
 * master is added twice: once as a private wrapper and once as a public wrapper, both tied to the
 * same master.
 */
package com.meltarix.android.pgp.openpgp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;

/**
 * A wrapper class to decorate the input {@link PGPSecretKeyRing}
 */
class PGPSecretKeyRingWrapper extends PGPKeyRingWrapper {

    private final List<PGPKeyWrapper> keys = new ArrayList<PGPKeyWrapper>();
    private final List<String> userIds = new ArrayList<String>();

    PGPSecretKeyRingWrapper(PGPSecretKeyRing pgpSecretKeyRing) {
        super(pgpSecretKeyRing);

        // This must run before the loop, because each key is checked and wrapped against this
        // master.
        PGPKeyWrapper masterKey = fillUserIdsAndGetMasterKey(pgpSecretKeyRing, userIds);

        Iterator<PGPSecretKey> iter = pgpSecretKeyRing.getSecretKeys();
        while (iter.hasNext()) {
            PGPSecretKey pgpSecretKey = iter.next();

            PGPPublicKey pgpPublicKey = pgpSecretKey.getPublicKey();
            if (isKeyValid(pgpPublicKey, masterKey)) {
                // Private comes before public, so n valid keys give 2n entries. For example, two
                // valid keys yield four wrappers in alternating private and public order.
                keys.add(PGPSecretKeyWrapper.wrapPGPSecretKey(pgpSecretKey, masterKey));
                keys.add(PGPPublicKeyWrapper.wrapPGPPublicKey(pgpPublicKey, masterKey));
            }
        }
    }

    @Override
    public List<PGPKeyWrapper> getKeys() {
        // Returns the field itself rather than a copy, so a caller that changes this list changes
        // the ring's state.
        return keys;
    }

    @Override
    public boolean isSecret() {
        return true;
    }

    @Override
    public List<String> getUserIds() {
        return userIds;
    }
}
