// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client.http.requests;

import java.io.IOException;

import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseHandler;
import org.dmfs.httpclient.HttpStatus;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.headers.EmptyHeaders;
import org.dmfs.httpclient.headers.Headers;
import org.dmfs.httpclient.responsehandlers.FailResponseHandler;
import org.dmfs.httpclient.responsehandlers.StringResponseHandler;
import org.dmfs.oauth2.client.OAuth2AccessToken;
import org.dmfs.oauth2.client.OAuth2Scope;
import org.dmfs.oauth2.client.scope.StringScope;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST to the token endpoint; a 200 answer is read as a JSON token response, a 400 or 401 as an OAuth2 error.
 */
public abstract class AbstractAccessTokenRequest implements HttpRequest<OAuth2AccessToken>
{
	private final OAuth2Scope scope;

	public AbstractAccessTokenRequest(OAuth2Scope scope)
	{
		this.scope = scope;
	}

	@Override
	public final HttpMethod method()
	{
		return HttpMethod.POST;
	}

	@Override
	public Headers headers()
	{
		return EmptyHeaders.INSTANCE;
	}

	@Override
	public final HttpResponseHandler<OAuth2AccessToken> responseHandler(HttpResponse response)
	{
		final int status = response.status().statusCode();
		if (status != HttpStatus.OK.statusCode() && status != 400 && status != 401)
		{
			return FailResponseHandler.getInstance();
		}
		return new HttpResponseHandler<OAuth2AccessToken>()
		{
			@Override
			public OAuth2AccessToken handleResponse(HttpResponse response) throws IOException, ProtocolError, ProtocolException
			{
				String body = new StringResponseHandler().handleResponse(response);
				try
				{
					JSONObject json = new JSONObject(body);
					if (status != HttpStatus.OK.statusCode())
					{
						throw new ProtocolError(json.optString("error") + " " + json.optString("error_description"));
					}
					return new JsonAccessToken(json, scope);
				}
				catch (JSONException e)
				{
					throw new ProtocolException("Can't read token response", e);
				}
			}
		};
	}

	/**
	 * This token reads only the access token, the refresh token and the scope from the JSON; the
	 * library's OAuth2AccessToken also gives the token type and the expiry date, which this stub
	 * leaves out.
	 */
	private static final class JsonAccessToken implements OAuth2AccessToken
	{
		private final JSONObject json;
		private final OAuth2Scope requestedScope;

		JsonAccessToken(JSONObject json, OAuth2Scope requestedScope)
		{
			this.json = json;
			this.requestedScope = requestedScope;
		}

		@Override
		public String accessToken() throws ProtocolException
		{
			try
			{
				return json.getString("access_token");
			}
			catch (JSONException e)
			{
				throw new ProtocolException("No access_token in response", e);
			}
		}

		@Override
		public boolean hasRefreshToken()
		{
			return json.has("refresh_token");
		}

		@Override
		public String refreshToken()
		{
			return json.optString("refresh_token", null);
		}

		@Override
		public OAuth2Scope scope()
		{
			return json.has("scope") ? new StringScope(json.optString("scope")) : requestedScope;
		}
	}
}
