package com.melletix.k9.mail;

/**
 * The server refused the credentials. Retrying with the same credentials fails again.
 */
public class AuthenticationFailedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message, true);
    }

    public AuthenticationFailedException(String message, Throwable throwable) {
        super(message, true, throwable);
    }
}
