// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client.http.decorators;

import java.io.IOException;

import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseHandler;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.headers.BasicSingletonHeaderType;
import org.dmfs.httpclient.headers.Headers;
import org.dmfs.httpclient.headers.SingletonHeaderType;
import org.dmfs.httpclient.typedentity.EntityConverter;

/**
 * A request with an Authorization header added.
 */
abstract class AuthorizationRequestDecorator<T> implements HttpRequest<T>
{
	private static final SingletonHeaderType<String> AUTHORIZATION = new BasicSingletonHeaderType<>("Authorization",
		new EntityConverter<String>()
		{
			@Override
			public String value(String valueString)
			{
				return valueString;
			}

			@Override
			public String valueString(String value)
			{
				return value;
			}
		});

	private final HttpRequest<T> decorated;

	AuthorizationRequestDecorator(HttpRequest<T> decorated)
	{
		this.decorated = decorated;
	}

	abstract String authorization();

	@Override
	public final HttpMethod method()
	{
		return decorated.method();
	}

	@Override
	public final Headers headers()
	{
		return decorated.headers().withHeader(AUTHORIZATION.entity(authorization()));
	}

	@Override
	public final HttpRequestEntity requestEntity()
	{
		return decorated.requestEntity();
	}

	@Override
	public final HttpResponseHandler<T> responseHandler(HttpResponse response) throws IOException, ProtocolError, ProtocolException
	{
		return decorated.responseHandler(response);
	}
}
