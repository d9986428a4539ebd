// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient;

import java.net.URI;

import org.dmfs.httpclient.headers.Headers;

public interface HttpResponse
{
	HttpStatus status();

	Headers headers();

	HttpResponseEntity responseEntity();

	/**
	 * The URI that was requested; relative references in the response resolve against it.
	 */
	URI responseUri();
}
