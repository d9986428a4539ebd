/*
 * Parses a stream of OpenPGP key rings into a list of PGPKeyRingWrapper objects, keeping only the
 * rings that report themselves valid.
 */
package com.meltarix.android.pgp.openpgp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.bcpg.ArmoredInputStream;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

public class PGPKeyRingCollectionWrapper {

    private final List<PGPKeyRingWrapper> rings = new ArrayList<>();

    public static PGPKeyRingCollectionWrapper read(InputStream in) throws IOException {
        PGPKeyRingCollectionWrapper collection = new PGPKeyRingCollectionWrapper();
        // Avoids wrapping an ArmoredInputStream a second time.
        InputStream armouredInputStream = (in instanceof ArmoredInputStream) ? in : new ArmoredInputStream(in);
        PGPObjectFactory pgpFactory =
                new PGPObjectFactory(PGPUtil.getDecoderStream(armouredInputStream), new BcKeyFingerprintCalculator());

        Object nextObject;
        // Reads until the factory returns null at the end of the stream. Every object must be a
        // PGPKeyRing or the cast throws ClassCastException, and an invalid ring is dropped without
        // error.
        while ((nextObject = pgpFactory.nextObject()) != null) {
            PGPKeyRingWrapper keyRingWrapper = PGPKeyRingWrapper.wrap((PGPKeyRing) nextObject);
            if (keyRingWrapper.isValid()) {
                collection.rings.add(keyRingWrapper);
            }
        }
        return collection;
    }


    public List<PGPKeyRingWrapper> getKeyRings() {
        // Returns the internal list itself, so changes made by the caller alter this collection.
        return rings;
    }
}
