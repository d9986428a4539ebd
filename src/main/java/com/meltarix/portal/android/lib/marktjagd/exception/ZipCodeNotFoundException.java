package com.meltarix.portal.android.lib.marktjagd.exception;

/**
 * Thrown by MarktJagdClient, see there.
 */
public class ZipCodeNotFoundException extends Exception {

    public ZipCodeNotFoundException(String message) {
        super(message);
    }
}
