// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.status;

/**
 * A status parsed from a status line like "HTTP/1.1 404 Not Found".
 */
public final class StatusLineHttpStatus extends SimpleHttpStatus
{
	public StatusLineHttpStatus(String statusLine)
	{
		this(statusLine.trim().split("\\s+", 3));
	}

	private StatusLineHttpStatus(String[] parts)
	{
		super(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
	}
}
