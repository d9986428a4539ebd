package com.meltarix.portal.android.lib.marktjagd.exception;

/**
 * Thrown by MarktJagdClient, see there.
 */
public class ImageNotFoundException extends Exception {

    public ImageNotFoundException(String message) {
        super(message);
    }
}
