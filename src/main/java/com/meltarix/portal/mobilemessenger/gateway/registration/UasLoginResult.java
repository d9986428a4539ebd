/*
 * Holds the outcome of a UAS login. Built through the factories, hspServiceUri is non-null exactly
 * when loggedIn is true.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import java.security.InvalidParameterException;

public class UasLoginResult {

    public final boolean loggedIn;
    public final String hspServiceUri;

    protected UasLoginResult(boolean loggedIn, String hspServiceUri) {
        this.loggedIn = loggedIn;
        this.hspServiceUri = hspServiceUri;
    }

    public static UasLoginResult createSuccess(String hspServiceUri) {
        // A whitespace-only URI such as "  " is rejected as well, because trim runs before the
        // length check.
        if (hspServiceUri == null || hspServiceUri.trim().length() == 0) {
            throw new InvalidParameterException("URL may not be null/empty");
        }
        return new UasLoginResult(true, hspServiceUri);
    }

    public static UasLoginResult createLoginFailed() {
        return new UasLoginResult(false, null);
    }
}
