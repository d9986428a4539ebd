// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client;

import org.dmfs.httpclient.exceptions.ProtocolException;

public interface OAuth2AccessToken
{
	String accessToken() throws ProtocolException;

	boolean hasRefreshToken();

	String refreshToken() throws ProtocolException;

	OAuth2Scope scope() throws ProtocolException;
}
