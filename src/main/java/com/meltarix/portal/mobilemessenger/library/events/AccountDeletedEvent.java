package com.meltarix.portal.mobilemessenger.library.events;

/**
 * The host deleted the account with this email.
 */
public class AccountDeletedEvent {
    public final String email;

    public AccountDeletedEvent(String email) {
        this.email = email;
    }
}
