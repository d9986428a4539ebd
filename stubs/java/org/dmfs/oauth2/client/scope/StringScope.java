// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client.scope;

import org.dmfs.oauth2.client.OAuth2Scope;

public final class StringScope implements OAuth2Scope
{
	private final String scope;

	public StringScope(String scope)
	{
		this.scope = scope;
	}

	@Override
	public String toString()
	{
		return scope;
	}
}
