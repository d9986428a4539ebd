// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client;

import java.io.IOException;
import java.net.URI;

import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;

public final class BasicOAuth2Client implements OAuth2Client
{
	private final URI tokenEndpoint;
	private final OAuth2ClientCredentials credentials;

	public BasicOAuth2Client(URI tokenEndpoint, OAuth2ClientCredentials credentials)
	{
		this.tokenEndpoint = tokenEndpoint;
		this.credentials = credentials;
	}

	@Override
	public OAuth2AccessToken accessToken(HttpRequest<OAuth2AccessToken> tokenRequest, HttpRequestExecutor executor) throws IOException,
		ProtocolError, ProtocolException
	{
		return executor.execute(tokenEndpoint, credentials.authenticatedRequest(tokenRequest));
	}
}
