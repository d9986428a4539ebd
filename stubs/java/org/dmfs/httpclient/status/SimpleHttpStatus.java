// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.status;

import org.dmfs.httpclient.HttpStatus;

public class SimpleHttpStatus implements HttpStatus
{
	private final int statusCode;
	private final String reason;

	public SimpleHttpStatus(int statusCode, String reason)
	{
		this.statusCode = statusCode;
		this.reason = reason;
	}

	@Override
	public int statusCode()
	{
		return statusCode;
	}

	@Override
	public String reason()
	{
		return reason;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof HttpStatus && ((HttpStatus) o).statusCode() == statusCode;
	}

	@Override
	public int hashCode()
	{
		return statusCode;
	}

	@Override
	public String toString()
	{
		return statusCode + " " + reason;
	}
}
