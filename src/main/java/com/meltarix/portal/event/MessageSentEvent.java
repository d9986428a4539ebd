/*
 * Shared base for send-outcome events; its account field is public and mutable.
 */
package com.meltarix.portal.event;

import com.melletix.k9.Account;

public class MessageSentEvent {
    public Account account;

}
