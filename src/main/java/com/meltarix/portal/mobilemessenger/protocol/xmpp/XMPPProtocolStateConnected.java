package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;

/**
 * A state that holds an open Smack connection.
 */
public abstract class XMPPProtocolStateConnected extends XMPPProtocolState {

    private final XMPPStateMachine stateMachine;
    private final XMPPConnection connection;

    protected XMPPProtocolStateConnected(XMPPStateMachine stateMachine, XMPPConnection connection) {
        this.stateMachine = stateMachine;
        this.connection = connection;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    protected XMPPStateMachine getStateMachine() {
        return stateMachine;
    }

    /**
     * Disconnects the connection; its listener then reports the close to the state machine.
     */
    protected void closeConnection() {
        ((AbstractXMPPConnection) connection).disconnect();
    }
}
