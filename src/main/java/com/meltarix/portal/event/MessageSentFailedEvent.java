/*
 * Marks a failed send for an account, adding the failure text alongside the inherited account
 * field.
 */
package com.meltarix.portal.event;

import com.melletix.k9.Account;

public class MessageSentFailedEvent extends MessageSentEvent {

    public final String failureMessage;

    public MessageSentFailedEvent(Account account, String failureMessage) {
        this.account = account;
        this.failureMessage = failureMessage;
    }
}
