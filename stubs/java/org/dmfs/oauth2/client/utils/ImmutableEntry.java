// Stand-in for the dmfs OAuth2 client (org.dmfs.oauth2.client), members called by the app only.
package org.dmfs.oauth2.client.utils;

import java.util.Map;

public final class ImmutableEntry implements Map.Entry<String, String>
{
	private final String key;
	private final String value;

	public ImmutableEntry(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public String setValue(String value)
	{
		throw new UnsupportedOperationException("immutable");
	}
}
