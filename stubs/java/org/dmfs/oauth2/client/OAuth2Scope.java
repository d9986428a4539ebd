// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client;

/**
 * An OAuth2 scope; toString() gives the space separated scope tokens as sent to the server.
 */
public interface OAuth2Scope
{
}
