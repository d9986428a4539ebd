// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client.http.decorators;

import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.oauth2.client.OAuth2AccessToken;

/**
 * Adds "Authorization: Bearer" with the token's access token.
 */
public final class BearerAuthRequestDecorator<T> extends AuthorizationRequestDecorator<T>
{
	private final OAuth2AccessToken token;

	public BearerAuthRequestDecorator(HttpRequest<T> decorated, OAuth2AccessToken token)
	{
		super(decorated);
		this.token = token;
	}

	@Override
	String authorization()
	{
		try
		{
			return "Bearer " + token.accessToken();
		}
		catch (ProtocolException e)
		{
			throw new RuntimeException("Can't get access token", e);
		}
	}
}
