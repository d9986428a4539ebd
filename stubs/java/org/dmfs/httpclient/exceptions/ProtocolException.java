// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.exceptions;

public class ProtocolException extends Exception
{
	public ProtocolException(String message)
	{
		super(message);
	}

	public ProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
