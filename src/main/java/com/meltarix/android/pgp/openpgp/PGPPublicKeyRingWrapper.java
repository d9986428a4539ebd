/*
 * Public-ring wrapper that builds its user id list and its list of valid keys once, in the
 * constructor, and returns those same lists afterwards. It never reports itself as secret.
 */
package com.meltarix.android.pgp.openpgp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;

/**
 * Wraps a public key ring
 */
public class PGPPublicKeyRingWrapper extends PGPKeyRingWrapper {

    /**
     * List of keys
     */
    private final List<PGPKeyWrapper> keys = new ArrayList<PGPKeyWrapper>();

    /**
     * Internal list of user ids
     */
    private final List<String> userIds = new ArrayList<String>();

    PGPPublicKeyRingWrapper(final PGPPublicKeyRing pub) {
        super(pub);
        // Must run first: it fills userIds and yields the master key wrapper that isKeyValid needs
        // to check subkey bindings.
        final PGPPublicKeyWrapper masterKey = this.fillUserIdsAndGetMasterKey(pub, this.userIds);
        for (final Iterator<PGPPublicKey> iter = pub.getPublicKeys(); iter.hasNext();) {
            final PGPPublicKey key = iter.next();

            // Keys that fail validation, such as unbound subkeys or pre-version-4 keys, are left
            // out of the list entirely.
            if (this.isKeyValid(key, masterKey)) {
                this.keys.add(PGPPublicKeyWrapper.wrapPGPPublicKey(key, masterKey));
            }
        }
    }

    /**
     * @see PGPKeyRingWrapper#getKeys()
     */
    @Override
    public List<PGPKeyWrapper> getKeys() {
        return this.keys;
    }

    /**
     * @see PGPKeyRingWrapper#getUserIds()
     */
    @Override
    public List<String> getUserIds() {
        return this.userIds;
    }

    /**
     * @see PGPKeyRingWrapper#isSecret()
     */
    @Override
    public boolean isSecret() {
        return false;
    }

}
