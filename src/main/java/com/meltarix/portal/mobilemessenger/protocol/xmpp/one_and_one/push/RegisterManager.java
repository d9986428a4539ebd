/*
 * Sends push and SMS registration IQs over an authenticated Smack connection and waits for the
 * server's reply. Both public entry points go through sendRegistrationStanza. register turns every
 * failure into a RegisterResponse code, while registerSms lets the exception reach the caller.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.push;

import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.RegisterSmsIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.push.packet.Register;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class RegisterManager extends Manager {

    public enum RegisterResponse {
        OK, ERROR_NOT_CONNECTED, ERROR_NO_RESPONSE, ERROR_TIMEOUT, ERROR_UNAVAILABLE, ERROR_BAD_TOKEN, ERROR_UNKNOWN
    }

    public RegisterManager(XMPPConnection xmppConnection) {
        super(xmppConnection);
    }

    /**
     * Returns OK only after a result reply arrives within the connection's reply timeout; any
     * thrown exception is mapped by translateException instead of propagating.
     */
    public RegisterResponse register(final String token, final String app) {
        try {
            sendRegistrationStanza(new Register(token, app));
        } catch (Exception e) {
            return translateException(e);
        }
        return RegisterResponse.OK;
    }

    public void registerSms() throws Exception {
        sendRegistrationStanza(new RegisterSmsIQ());
    }

    private void sendRegistrationStanza(IQ registrationStanza) throws Exception {

        XMPPConnection connection = connection();
        // An open but unauthenticated connection is treated like a closed one, so register reports
        // ERROR_NOT_CONNECTED.
        if (!connection.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }
        // Blocks until the matching reply arrives; an error reply throws XMPPErrorException, and
        // no reply within getPacketReplyTimeout throws NoResponseException.
        connection.createPacketCollectorAndSend(registrationStanza).nextResultOrThrow(connection.getPacketReplyTimeout());

    }

    /**
     * Translates an Exception into a single Response code.
     *
     * @param e Exception that has been thrown in order to send the registration.
     * @return Response code for this Exception type.
     */
    private RegisterResponse translateException(Exception e) {
        RegisterResponse response;

        XMPPError xmppError = null;
        if (e instanceof XMPPException.XMPPErrorException) {
            xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
        } else if (e instanceof SmackException.NoResponseException) {
            return RegisterResponse.ERROR_NO_RESPONSE;
        } else if (e instanceof SmackException.NotConnectedException) {
            return RegisterResponse.ERROR_NOT_CONNECTED;
        }
        // Server error types map WAIT to ERROR_TIMEOUT, CANCEL to ERROR_UNAVAILABLE and MODIFY to
        // ERROR_BAD_TOKEN; any other type, and any exception class not checked above, ends as
        // ERROR_UNKNOWN.
        if (xmppError != null)
            switch (xmppError.getType()) {
                case WAIT:
                    response = RegisterResponse.ERROR_TIMEOUT;
                    break;
                case CANCEL:
                    response = RegisterResponse.ERROR_UNAVAILABLE;
                    break;
                case MODIFY:
                    response = RegisterResponse.ERROR_BAD_TOKEN;
                    break;
                default:
                    response = RegisterResponse.ERROR_UNKNOWN;
                    break;
            }
        else {
            response = RegisterResponse.ERROR_UNKNOWN;
        }
        return response;

    }
}
