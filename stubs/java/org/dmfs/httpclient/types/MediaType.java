// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.types;

/**
 * A media type. Media types are equal when type and subtype match, ignoring case and parameters.
 */
public interface MediaType
{
	String mainType();

	String subType();

	/**
	 * The charset parameter, or the given default if there is none.
	 */
	String charset(String defaultCharset);
}
