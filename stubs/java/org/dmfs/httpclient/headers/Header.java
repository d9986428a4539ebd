// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.headers;

/**
 * One header; toString() gives the value as sent on the wire.
 */
public interface Header<T>
{
	HeaderType<T> type();

	T value();
}
