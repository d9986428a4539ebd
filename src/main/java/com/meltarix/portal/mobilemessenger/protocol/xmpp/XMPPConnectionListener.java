/*
 * Translates Smack connection events into state machine calls. A new or re-established connection
 * calls connected, and authentication, including a resumed session, calls loggedIn. Any close,
 * with or without an error, goes through disconnect to disconnected. Reconnection countdowns and
 * failed reconnections are ignored.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class XMPPConnectionListener implements ConnectionListener {

    private XMPPStateMachine stateMachine;

    public XMPPConnectionListener(XMPPStateMachine xmppStateMachine) {
        this.stateMachine = xmppStateMachine;
    }

    @Override
    public void connected(XMPPConnection xmppConnection) {
        stateMachine.connected();
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        stateMachine.loggedIn();
    }

    @Override
    public void connectionClosed() {
        disconnect();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        disconnect();
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
        stateMachine.connected();
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    /**
     * Protected so a subclass can change what closing does; both close callbacks route through it.
     */
    protected void disconnect() {
        stateMachine.disconnected();
    }

}
