// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.entities;

import java.io.OutputStream;

import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.types.MediaType;

public final class EmptyHttpRequestEntity implements HttpRequestEntity
{
	public static final EmptyHttpRequestEntity INSTANCE = new EmptyHttpRequestEntity();

	@Override
	public MediaType contentType()
	{
		return null;
	}

	@Override
	public void writeContent(OutputStream out)
	{
		// no content
	}
}
