// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.exceptions;

import org.dmfs.httpclient.HttpStatus;

/**
 * The server answered with a status the request can't handle.
 */
public class UnexpectedStatusException extends ProtocolException
{
	private final HttpStatus status;

	public UnexpectedStatusException(HttpStatus status, String message)
	{
		super(message);
		this.status = status;
	}

	public HttpStatus status()
	{
		return status;
	}
}
