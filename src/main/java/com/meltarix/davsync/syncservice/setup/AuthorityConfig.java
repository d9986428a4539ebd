package com.meltarix.davsync.syncservice.setup;

import android.os.Parcelable;

import java.net.URI;

/**
 * Basic information needed to setup a new authority on an account.
 */
public interface AuthorityConfig extends Parcelable {

	/**
	 * @return the authority as a {@link String}.
	 */
	String authority();

	/**
	 * @return the uri of the server to use, <b>always with trailing slash</b>.
	 * @throws UnsupportedOperationException
	 *             If this {@link AuthorityConfig} doesn't support a fixed URI.
	 */
	URI uri();

	/**
	 * @return the scope as a dot separated path, e.g. "com.gmx.webdav.v1 to be used for e.g. auth token, <b>never
	 *         with</b> a trailing dot.
	 * @throws UnsupportedOperationException
	 *             If this {@link AuthorityConfig} doesn't support scopes.
	 */
	String scope();
}
