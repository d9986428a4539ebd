/*
 * Holds the IV, HMAC and optional decrypted size for one piece of encrypted data, with Base64
 * views of both byte arrays. Equality and hash code use only the contents of IV and HMAC, so two
 * instances that differ only in decrypted size count as equal.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.Arrays;

import javax.annotation.Nullable;

public class EncryptionProperties {
    final byte[] iv;
    final byte[] hmac;
    /**
     * Boxed so it can be null when the size is unknown, matching the Nullable getter.
     */
    private final Long decryptedSize;

    public EncryptionProperties(byte[] iv, byte[] hmac, final Long decryptedSize) {
        this.iv = iv;
        this.hmac = hmac;
        this.decryptedSize = decryptedSize;
    }

    public String getIvBase64() {
        return StringUtils.toBase64(iv);
    }

    public String getHmacBase64() {
        return StringUtils.toBase64(hmac);
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this object's
     * equality and hash code.
     */
    public byte[] getIv() {
        return iv;
    }

    public byte[] getHmac() {
        return hmac;
    }

    @Nullable
    public Long getDecryptedSize() {
        return decryptedSize;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EncryptionProperties)) {
            return false;
        }

        final EncryptionProperties that = (EncryptionProperties) o;

        // Arrays.equals counts two null arrays as equal, and null against non-null as different.
        if (!Arrays.equals(iv, that.iv)) {
            return false;
        }
        return Arrays.equals(hmac, that.hmac);
    }

    @Override
    public int hashCode() {
        // Example: a null IV and a null HMAC give 31 * 0 + 0 = 0; hashing contents keeps equal
        // objects on equal hashes.
        int result = iv != null ? Arrays.hashCode(iv) : 0;
        result = 31 * result + (hmac != null ? Arrays.hashCode(hmac) : 0);
        return result;
    }
}
