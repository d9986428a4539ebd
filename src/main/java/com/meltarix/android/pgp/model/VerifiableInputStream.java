package com.meltarix.android.pgp.model;

import com.meltarix.android.pgp.exception.PrettyGoodException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPException;

/**
 * Decrypted data together with the encrypted packet it came from, so the modification detection
 * code can be checked once the data has been read.
 */
public class VerifiableInputStream extends FilterInputStream {

    private final PGPEncryptedData encryptedData;

    public VerifiableInputStream(InputStream in, PGPEncryptedData encryptedData) {
        super(in);
        this.encryptedData = encryptedData;
    }

    /**
     * Reads the rest of the encrypted packet and checks its integrity packet.
     *
     * @return true if the data was not modified, false otherwise
     * @throws PrettyGoodException if the check itself fails
     */
    public boolean verifyIntegrity() throws PrettyGoodException {
        if (encryptedData == null) {
            throw new PrettyGoodException("encryptedData == null");
        }
        try {
            return encryptedData.isIntegrityProtected() && encryptedData.verify();
        } catch (PGPException | IOException e) {
            throw new PrettyGoodException("Integrity check failed", e);
        }
    }
}
