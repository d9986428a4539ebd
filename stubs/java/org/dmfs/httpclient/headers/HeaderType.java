// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.headers;

public interface HeaderType<T>
{
	String name();

	Header<T> entityFromString(String headerValueString);

	String valueString(T headerValue);
}
