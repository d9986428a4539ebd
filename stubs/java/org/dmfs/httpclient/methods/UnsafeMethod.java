// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.methods;

import org.dmfs.httpclient.HttpMethod;

/**
 * A method that may change server state.
 */
public final class UnsafeMethod implements HttpMethod
{
	private final String verb;
	private final boolean supportsRequestPayload;

	public UnsafeMethod(String verb, boolean supportsRequestPayload)
	{
		this.verb = verb;
		this.supportsRequestPayload = supportsRequestPayload;
	}

	@Override
	public String verb()
	{
		return verb;
	}

	@Override
	public boolean supportsRequestPayload()
	{
		return supportsRequestPayload;
	}
}
