/*
 * Base for result objects that pair an integer result code with an integer signature status. Both
 * are set at construction.
 */
package com.meltarix.android.pgp.model;

/**
 * Abstract class for all crypto results.
 */
public abstract class CryptoResult {

    /**
     * Protected so that a subclass can overwrite it after construction.
     */
    protected int resultCode;

    private int signatureStatus;

    public CryptoResult(int result, int signatureStatus) {
        this.resultCode = result;
        this.signatureStatus = signatureStatus;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getSignatureStatus() {
        return signatureStatus;
    }
}
