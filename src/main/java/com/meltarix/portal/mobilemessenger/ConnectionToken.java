package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.protocol.Protocol;

/**
 * The connection parameters the use cases run on: the protocol of the current session.
 */
public class ConnectionToken {

    private final Protocol protocol;

    public ConnectionToken(Protocol protocol) {
        this.protocol = protocol;
    }

    public Protocol getProtocol() {
        return protocol;
    }
}
