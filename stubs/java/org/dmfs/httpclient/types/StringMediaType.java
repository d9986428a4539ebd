// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.types;

import java.util.Locale;

/**
 * A media type parsed from a header value like "text/xml; charset=utf-8".
 */
public final class StringMediaType extends StructuredMediaType
{
	public StringMediaType(String mediaType)
	{
		this(mediaType.split(";"));
	}

	private StringMediaType(String[] parts)
	{
		super(parts[0].split("/", 2)[0].trim(), parts[0].contains("/") ? parts[0].split("/", 2)[1].trim() : "", charsetOf(parts));
	}

	private static String charsetOf(String[] parts)
	{
		for (int i = 1; i < parts.length; ++i)
		{
			String[] parameter = parts[i].split("=", 2);
			if (parameter.length == 2 && "charset".equals(parameter[0].trim().toLowerCase(Locale.ENGLISH)))
			{
				return parameter[1].trim().replace("\"", "");
			}
		}
		return null;
	}
}
