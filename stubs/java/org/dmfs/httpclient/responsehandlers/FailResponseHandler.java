// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.responsehandlers;

import java.io.IOException;
import java.io.InputStream;

import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseHandler;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;

/**
 * Drains and closes the response, then fails with its status.
 */
public final class FailResponseHandler implements HttpResponseHandler<Object>
{
	private static final FailResponseHandler INSTANCE = new FailResponseHandler();

	@SuppressWarnings("unchecked")
	public static <T> HttpResponseHandler<T> getInstance()
	{
		return (HttpResponseHandler<T>) (HttpResponseHandler<?>) INSTANCE;
	}

	@Override
	public Object handleResponse(HttpResponse response) throws IOException, UnexpectedStatusException
	{
		try (InputStream in = response.responseEntity().contentStream())
		{
			byte[] buffer = new byte[4096];
			while (in.read(buffer) >= 0)
			{
				// discard
			}
		}
		throw new UnexpectedStatusException(response.status(),
			String.format("Unexpected status %d %s for %s", response.status().statusCode(), response.status().reason(), response.responseUri()));
	}
}
