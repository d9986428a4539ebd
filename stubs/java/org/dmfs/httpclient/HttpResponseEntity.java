// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient;

import java.io.IOException;
import java.io.InputStream;

import org.dmfs.httpclient.types.MediaType;

public interface HttpResponseEntity
{
	/**
	 * The content type, or null if the server sent none.
	 */
	MediaType contentType() throws IOException;

	long contentLength() throws IOException;

	InputStream contentStream() throws IOException;
}
