// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.typedentity;

/**
 * Converts typed values to and from their string form.
 */
public interface EntityConverter<T>
{
	T value(String valueString);

	String valueString(T value);
}
