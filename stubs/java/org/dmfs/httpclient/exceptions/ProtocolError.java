// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.exceptions;

public class ProtocolError extends Exception
{
	public ProtocolError(String message)
	{
		super(message);
	}

	public ProtocolError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
