// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client.http.entities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.types.MediaType;
import org.dmfs.httpclient.types.StructuredMediaType;

/**
 * A form body; entries with a null value are left out.
 */
public final class XWwwFormUrlEncodedEntity implements HttpRequestEntity
{
	private static final MediaType CONTENT_TYPE = new StructuredMediaType("application", "x-www-form-urlencoded", "UTF-8");

	private final Map.Entry<String, String>[] entries;

	@SafeVarargs
	public XWwwFormUrlEncodedEntity(Map.Entry<String, String>... entries)
	{
		this.entries = entries.clone();
	}

	@Override
	public MediaType contentType()
	{
		return CONTENT_TYPE;
	}

	@Override
	public void writeContent(OutputStream out) throws IOException
	{
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : entries)
		{
			if (entry.getValue() != null)
			{
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		out.write(body.toString().getBytes("UTF-8"));
	}
}
