package com.meltarix.portal.mobilemessenger.gateway.messaging;

import com.meltarix.portal.mobilemessenger.protocol.Protocol;

/**
 * Acknowledges messages still pending over a given protocol.
 */
public interface MessageAcknowledger {

    /**
     * Acknowledges pending messages using the given protocol.
     *
     * @param protocol the protocol to acknowledge with
     */
    void acknowledgePending(Protocol protocol);

}
