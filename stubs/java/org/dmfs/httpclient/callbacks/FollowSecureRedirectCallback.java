// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.callbacks;

import java.net.URI;

import org.dmfs.httpclient.HttpStatus;
import org.dmfs.httpclient.OnRedirectCallback;

/**
 * Follows redirects unless they lead from https to plain http.
 */
public final class FollowSecureRedirectCallback implements OnRedirectCallback
{
	private static final FollowSecureRedirectCallback INSTANCE = new FollowSecureRedirectCallback();

	public static FollowSecureRedirectCallback getInstance()
	{
		return INSTANCE;
	}

	@Override
	public boolean followRedirect(HttpStatus status, URI location, URI redirectTarget)
	{
		return !"https".equalsIgnoreCase(location.getScheme()) || "https".equalsIgnoreCase(redirectTarget.getScheme());
	}
}
