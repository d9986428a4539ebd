// Stand-in for the dmfs http client interfaces (org.dmfs.httpclient), members called by the app only.
package org.dmfs.httpclient.headers;

/**
 * An immutable set of headers.
 */
public interface Headers extends Iterable<Header<?>>
{
	/**
	 * The header of the given type, null if there is none.
	 */
	<T> Header<T> header(SingletonHeaderType<T> headerType);

	/**
	 * These headers with the given one added, replacing one of the same name.
	 */
	<T> Headers withHeader(Header<T> header);
}
