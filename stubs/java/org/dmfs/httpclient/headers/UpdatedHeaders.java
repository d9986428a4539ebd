// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.headers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Headers with one header added; a header of the same name in the original is replaced.
 */
public final class UpdatedHeaders implements Headers
{
	private final Headers headers;
	private final Header<?> update;

	public UpdatedHeaders(Headers headers, Header<?> update)
	{
		this.headers = headers;
		this.update = update;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Header<T> header(SingletonHeaderType<T> headerType)
	{
		return update.type().name().equalsIgnoreCase(headerType.name()) ? (Header<T>) update : headers.header(headerType);
	}

	@Override
	public <T> Headers withHeader(Header<T> header)
	{
		return new UpdatedHeaders(this, header);
	}

	@Override
	public Iterator<Header<?>> iterator()
	{
		List<Header<?>> result = new ArrayList<>();
		for (Header<?> header : headers)
		{
			if (!header.type().name().equalsIgnoreCase(update.type().name()))
			{
				result.add(header);
			}
		}
		result.add(update);
		return result.iterator();
	}
}
