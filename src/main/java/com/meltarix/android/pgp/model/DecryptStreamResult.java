/*
 * Holds the outcome of a decryption: a result code, a signature status and, for a successful
 * result only, a VerifiableInputStream built from the decrypted stream and its encrypted-data
 * packet. Callers read that stream through getResult and check integrity through verifyIntegrity.
 * They close the result to release the stream.
 */
package com.meltarix.android.pgp.model;

import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.portal.android.lib.util.Io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.openpgp.PGPEncryptedData;

/**
 * Model object for decrypt stream result.
 */
public class DecryptStreamResult extends CryptoResult implements Closeable {

    private VerifiableInputStream resultStream;

    public static DecryptStreamResult createSuccessfulResult(InputStream result, PGPEncryptedData encryptedData,
                                                             int signatureStatus) {

        // The result code is fixed at 1 here, and only the caller chooses the signature status.
        return new DecryptStreamResult(result, encryptedData, 1, signatureStatus);
    }


    /**
     * Leaves resultStream null and sets signature status 0, so verifyIntegrity on this result will
     * throw.
     */
    public static DecryptStreamResult createFailedResult(int resultCode) {
        return new DecryptStreamResult(resultCode, 0);
    }

    public static DecryptStreamResult createFailedResult() {
        return new DecryptStreamResult(2, 2);
    }

    private DecryptStreamResult(InputStream result, PGPEncryptedData encryptedData, int resultCode, int signatureStatus) {
        super(resultCode, signatureStatus);
        this.resultStream = new VerifiableInputStream(result, encryptedData);
    }

    private DecryptStreamResult(int resultCode, int signatureStatus) {
        super(resultCode, signatureStatus);
    }


    /**
     * @return the decrypted stream.
     */
    public VerifiableInputStream getResult() {
        return resultStream;
    }

    /**
     * @return true if the integrity of the encrypted stream is ok,
     * false otherwise.
     * @throws PrettyGoodException if the resultStream is null
     */
    public boolean verifyIntegrity() throws PrettyGoodException {
        // A failed result never gets a stream, so its integrity cannot be checked.
        if (resultStream == null) {
            throw new PrettyGoodException("resultStream == null");
        }

        return resultStream.verifyIntegrity();
    }

    @Override
    public void close() throws IOException {
        // The field is cleared after closing, so a repeated close does nothing and later getResult
        // calls return null.
        if (resultStream != null) {
            Io.closeQuietly(resultStream);
            resultStream = null;
        }
    }
}
