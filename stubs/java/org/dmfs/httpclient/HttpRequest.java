// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient;

import java.io.IOException;

import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.headers.Headers;

public interface HttpRequest<T>
{
	HttpMethod method();

	Headers headers();

	HttpRequestEntity requestEntity();

	HttpResponseHandler<T> responseHandler(HttpResponse response) throws IOException, ProtocolError, ProtocolException;
}
