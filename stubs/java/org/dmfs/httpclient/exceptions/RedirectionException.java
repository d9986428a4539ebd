// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.exceptions;

import org.dmfs.httpclient.HttpStatus;

public class RedirectionException extends UnexpectedStatusException
{
	public RedirectionException(HttpStatus status, String message)
	{
		super(status, message);
	}
}
