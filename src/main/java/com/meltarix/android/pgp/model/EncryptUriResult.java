/*
 * Result of encrypting to a Uri: it holds the Uri of the encrypted output plus the result code and
 * signature status.
 */
package com.meltarix.android.pgp.model;

import android.net.Uri;

/**
 * Model object for encrypt uri result.
 */
public class EncryptUriResult extends CryptoResult {

    private Uri encryptedFileUri = null;

    /**
     * The signature status defaults to 0 when it is not given.
     */
    public EncryptUriResult(Uri encryptedFileUri, int resultCode) {
        super(resultCode, 0);

        this.encryptedFileUri = encryptedFileUri;
    }

    public EncryptUriResult(Uri encryptedFileUri, int resultCode, int signatureStatus) {
        super(resultCode, signatureStatus);

        this.encryptedFileUri = encryptedFileUri;
    }

    public Uri getResult() {
        return encryptedFileUri;
    }

}
