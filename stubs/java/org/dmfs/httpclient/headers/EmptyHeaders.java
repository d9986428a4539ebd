// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.headers;

import java.util.Collections;
import java.util.Iterator;

public final class EmptyHeaders implements Headers
{
	public static final EmptyHeaders INSTANCE = new EmptyHeaders();

	@Override
	public <T> Header<T> header(SingletonHeaderType<T> headerType)
	{
		return null;
	}

	@Override
	public <T> Headers withHeader(Header<T> header)
	{
		return new SingletonHeaders(header);
	}

	@Override
	public Iterator<Header<?>> iterator()
	{
		return Collections.<Header<?>>emptyList().iterator();
	}
}
