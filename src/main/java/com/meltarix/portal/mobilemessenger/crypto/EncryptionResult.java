/*
 * Adds the ciphertext to the IV, HMAC and plain size kept by EncryptionProperties. Equality and
 * the hash code combine the superclass's values with the ciphertext's bytes, so two results built
 * from arrays with equal contents compare equal.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.Arrays;

/**
 * Ciphertext together with the IV and HMAC it was made with.
 */
public class EncryptionResult extends EncryptionProperties {

    private final byte[] encryptedData;

    public EncryptionResult(byte[] iv, byte[] encryptedData, byte[] hmac, Long decryptedSize) {
        super(iv, hmac, decryptedSize);
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public String getEncryptedDataBase64() {
        // The array is encoded again on every call; nothing is cached.
        return StringUtils.toBase64(encryptedData);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EncryptionResult && super.equals(o)
                && Arrays.equals(encryptedData, ((EncryptionResult) o).encryptedData);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(encryptedData);
    }
}
