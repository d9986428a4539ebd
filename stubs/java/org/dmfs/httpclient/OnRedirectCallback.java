// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient;

import java.net.URI;

public interface OnRedirectCallback
{
	/**
	 * Whether a redirect from one location to another may be followed.
	 */
	boolean followRedirect(HttpStatus status, URI location, URI redirectTarget);
}
