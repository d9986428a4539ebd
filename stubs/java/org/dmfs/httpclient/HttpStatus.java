// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient;

import org.dmfs.httpclient.status.SimpleHttpStatus;

/**
 * An HTTP status; two statuses are equal when their codes are.
 */
public interface HttpStatus
{
	/**
	 * No status (e.g. a WebDAV response element without a status of its own).
	 */
	HttpStatus NONE = new SimpleHttpStatus(0, "");
	HttpStatus OK = new SimpleHttpStatus(200, "OK");
	HttpStatus MULTISTATUS = new SimpleHttpStatus(207, "Multi-Status");
	HttpStatus NOT_MODIFIED = new SimpleHttpStatus(304, "Not Modified");
	HttpStatus NOT_FOUND = new SimpleHttpStatus(404, "Not Found");
	HttpStatus INSUFFICIENT_STORAGE = new SimpleHttpStatus(507, "Insufficient Storage");

	int statusCode();

	String reason();
}
