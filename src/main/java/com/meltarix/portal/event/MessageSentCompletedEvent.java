/*
 * Marks a successful send for an account, filling the inherited account field.
 */
package com.meltarix.portal.event;

import com.melletix.k9.Account;

public class MessageSentCompletedEvent extends MessageSentEvent {

    public MessageSentCompletedEvent(Account account) {
        this.account = account;
    }
}
