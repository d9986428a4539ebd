package com.meltarix.portal.android.lib.marktjagd.exception;

/**
 * Thrown by MarktJagdClient, see there.
 */
public class BrochureNotFoundException extends Exception {

    public BrochureNotFoundException(String message) {
        super(message);
    }
}
