// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client;

import org.dmfs.httpclient.HttpRequest;

public interface OAuth2ClientCredentials
{
	<T> HttpRequest<T> authenticatedRequest(HttpRequest<T> request);
}
