// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client.http.decorators;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.dmfs.httpclient.HttpRequest;

/**
 * Adds "Authorization: Basic" with the given credentials.
 */
public final class BasicAuthRequestDecorator<T> extends AuthorizationRequestDecorator<T>
{
	private final String username;
	private final String password;

	public BasicAuthRequestDecorator(HttpRequest<T> decorated, String username, String password)
	{
		super(decorated);
		this.username = username;
		this.password = password;
	}

	@Override
	String authorization()
	{
		return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
