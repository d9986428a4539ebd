// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.types;

import java.util.Locale;

public class StructuredMediaType implements MediaType
{
	private final String mainType;
	private final String subType;
	private final String charset;

	public StructuredMediaType(String mainType, String subType)
	{
		this(mainType, subType, null);
	}

	public StructuredMediaType(String mainType, String subType, String charset)
	{
		this.mainType = mainType.toLowerCase(Locale.ENGLISH);
		this.subType = subType.toLowerCase(Locale.ENGLISH);
		this.charset = charset;
	}

	@Override
	public String mainType()
	{
		return mainType;
	}

	@Override
	public String subType()
	{
		return subType;
	}

	@Override
	public String charset(String defaultCharset)
	{
		return charset == null ? defaultCharset : charset;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof MediaType && mainType.equals(((MediaType) o).mainType()) && subType.equals(((MediaType) o).subType());
	}

	@Override
	public int hashCode()
	{
		return mainType.hashCode() * 31 + subType.hashCode();
	}

	@Override
	public String toString()
	{
		return mainType + "/" + subType + (charset == null ? "" : "; charset=" + charset);
	}
}
