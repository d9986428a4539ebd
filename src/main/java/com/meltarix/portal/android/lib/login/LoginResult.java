package com.meltarix.portal.android.lib.login;

/**
 * A simple value object holding the result of a login attempt.
 */
public class LoginResult {

    /**
     * If the login attempt was successful.
     */
    public final boolean success;

    /**
     * In case of an error a more detailed description that may be used as an error message in the UI.
     */
    public Exception exception;

    /**
     * Adding the HTTP response code to be interpreted as we need.
     */
    public int loginResponseCode;

    /**
     * Leaves exception null and loginResponseCode at 0.
     */
    public LoginResult(boolean success) {
        this(success, (Exception) null);
    }

    public LoginResult(boolean successful, Exception exception) {
        this.success = successful;
        this.exception = exception;
    }

    /**
     * This form leaves exception null, and the exception form leaves loginResponseCode at 0. A
     * result carries only one of the two.
     */
    public LoginResult(boolean successful, int loginResponseHttpCode) {
        this.success = successful;
        this.loginResponseCode = loginResponseHttpCode;
    }
}
