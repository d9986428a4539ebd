// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client.grants;

import java.io.IOException;

import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.oauth2.client.OAuth2AccessToken;
import org.dmfs.oauth2.client.OAuth2Client;
import org.dmfs.oauth2.client.http.entities.XWwwFormUrlEncodedEntity;
import org.dmfs.oauth2.client.http.requests.AbstractAccessTokenRequest;
import org.dmfs.oauth2.client.utils.ImmutableEntry;

/**
 * Gets a new access token with the refresh token of the given one (grant_type=refresh_token).
 */
public final class TokenRefreshGrant
{
	private final OAuth2Client client;
	private final OAuth2AccessToken token;

	public TokenRefreshGrant(OAuth2Client client, OAuth2AccessToken token)
	{
		this.client = client;
		this.token = token;
	}

	public OAuth2AccessToken accessToken(HttpRequestExecutor executor) throws IOException, ProtocolError, ProtocolException
	{
		final String refreshToken = token.refreshToken();
		final String scope = token.scope() == null ? null : token.scope().toString();
		return client.accessToken(new AbstractAccessTokenRequest(token.scope())
		{
			@Override
			public HttpRequestEntity requestEntity()
			{
				return new XWwwFormUrlEncodedEntity(new ImmutableEntry("grant_type", "refresh_token"),
					new ImmutableEntry("refresh_token", refreshToken), new ImmutableEntry("scope", scope));
			}
		}, executor);
	}
}
