package com.meltarix.portal.android.lib.marktjagd.exception;

/**
 * Thrown by MarktJagdClient, see there.
 */
public class MarktJagdInitFailedException extends Exception {

    public MarktJagdInitFailedException(String message) {
        super(message);
    }
}
