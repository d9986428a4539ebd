package com.meltarix.portal.mobilemessenger.crypto;

/**
 * Interface that can be passed on to receive progress events during encryption.
 */
public interface CryptoListener {

    /**
     * Reports a new byte size that is done.
     *
     * @param doneBytesCount number of bytes that are now done
     */
    void onCryptoProgress(long doneBytesCount);
}
