/*
 * Immutable event for an invitation that could not be sent: the message id and text, plus the
 * InvitationError giving the reason.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;

public class InvitationSendingFailedEvent {
    public final String messageId;
    public final String message;
    public final InvitationError error;

    public InvitationSendingFailedEvent(String messageId, String message, InvitationError error) {
        this.messageId = messageId;
        this.message = message;
        this.error = error;
    }
}
