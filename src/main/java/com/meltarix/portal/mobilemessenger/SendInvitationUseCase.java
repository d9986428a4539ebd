package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;

import java.io.IOException;

public class SendInvitationUseCase {

    private SendInvitationUseCase() {
    }

    /**
     * Send SMS invitation.
     *
     * @param connectionToken is the connectionToken
     * @param id              id
     * @param phone           phone number
     * @param body            message body
     * @param callback        The callback
     * @throws IOException when the send fails
     */
    public static void sendInvitation(ConnectionToken connectionToken
            , String id
            , String phone
            , String body
            , Callback<Void, InvitationError> callback) throws IOException {
        // Failure can arrive two ways: an IOException thrown here, or an InvitationError passed to
        // callback.
        connectionToken.getProtocol().sendInvitation(id, phone, body, callback);
    }
}
