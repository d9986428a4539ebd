// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient;

import java.io.IOException;
import java.net.URI;

import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.RedirectionException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;

public interface HttpRequestExecutor
{
	<T> T execute(URI uri, HttpRequest<T> request) throws IOException, ProtocolError, ProtocolException, RedirectionException,
		UnexpectedStatusException;

	<T> T execute(URI uri, HttpRequest<T> request, OnRedirectCallback redirectionCallback) throws IOException, ProtocolError,
		ProtocolException, RedirectionException, UnexpectedStatusException;
}
