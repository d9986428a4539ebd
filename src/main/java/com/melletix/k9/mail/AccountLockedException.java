package com.melletix.k9.mail;

/**
 * The server reports the account as locked, so no login is possible until it is unlocked.
 */
public class AccountLockedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public AccountLockedException(String message) {
        super(message, true);
    }
}
