// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.headers;

import java.util.Collections;
import java.util.Iterator;

public final class SingletonHeaders implements Headers
{
	private final Header<?> header;

	public SingletonHeaders(Header<?> header)
	{
		this.header = header;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Header<T> header(SingletonHeaderType<T> headerType)
	{
		return header.type().name().equalsIgnoreCase(headerType.name()) ? (Header<T>) header : null;
	}

	@Override
	public <T> Headers withHeader(Header<T> newHeader)
	{
		return new UpdatedHeaders(this, newHeader);
	}

	@Override
	public Iterator<Header<?>> iterator()
	{
		return Collections.<Header<?>>singletonList(header).iterator();
	}
}
