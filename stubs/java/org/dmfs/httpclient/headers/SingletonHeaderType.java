// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.headers;

/**
 * A header type that occurs at most once per message.
 */
public interface SingletonHeaderType<T> extends HeaderType<T>
{
	Header<T> entity(T headerValue);
}
