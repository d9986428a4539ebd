// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client;

import java.io.IOException;

import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;

public interface OAuth2Client
{
	/**
	 * Sends the token request to the token endpoint, authenticated as this client.
	 */
	OAuth2AccessToken accessToken(HttpRequest<OAuth2AccessToken> tokenRequest, HttpRequestExecutor executor) throws IOException, ProtocolError,
		ProtocolException;
}
