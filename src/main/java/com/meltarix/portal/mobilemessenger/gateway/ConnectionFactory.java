package com.meltarix.portal.mobilemessenger.gateway;

import javax.net.SocketFactory;

/**
 * Makes the sockets of the XMPP connection.
 */
public abstract class ConnectionFactory extends SocketFactory {
}
