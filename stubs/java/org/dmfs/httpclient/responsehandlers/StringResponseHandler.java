// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.responsehandlers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpResponseHandler;
import org.dmfs.httpclient.types.MediaType;

/**
 * Reads the whole response body into a String, using the declared charset or UTF-8.
 */
public final class StringResponseHandler implements HttpResponseHandler<String>
{
	@Override
	public String handleResponse(HttpResponse response) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = response.responseEntity().contentStream())
		{
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) >= 0;)
			{
				out.write(buffer, 0, read);
			}
		}
		MediaType type = response.responseEntity().contentType();
		return out.toString(type == null ? "UTF-8" : type.charset("UTF-8"));
	}
}
