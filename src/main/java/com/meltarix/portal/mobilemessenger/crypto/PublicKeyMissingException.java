package com.meltarix.portal.mobilemessenger.crypto;

import java.io.IOException;

/**
 * Thrown when a public key can not be obtained, but the public key is required for encrypting data.
 */
@SuppressWarnings("serial")
public class PublicKeyMissingException extends IOException {

    /**
     * Because this extends IOException, code that catches IOException also catches a missing
     * public key.
     */
    public PublicKeyMissingException(final String errorMessage) {
        super(errorMessage);
    }
}
