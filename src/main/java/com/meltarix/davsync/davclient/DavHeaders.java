/*
 * Declares typed header descriptors for WebDAV requests and responses. Each pairs a header name
 * with a converter, so callers read and write Depth as a Depth value and the three entity-tag
 * headers as plain strings.
 */
package com.meltarix.davsync.davclient;

import com.meltarix.davsync.davclient.http.headers.DepthHeaderConverter;
import com.meltarix.davsync.davclient.http.headers.PlainStringHeaderConverter;
import com.meltarix.davsync.davclient.model.webdav.Depth;

import org.dmfs.httpclient.headers.BasicSingletonHeaderType;
import org.dmfs.httpclient.headers.SingletonHeaderType;

public final class DavHeaders
{
	public static final SingletonHeaderType<Depth> DEPTH = new BasicSingletonHeaderType<>("Depth", new DepthHeaderConverter());

	public static final SingletonHeaderType<String> ETAG = new BasicSingletonHeaderType<>("ETag", new PlainStringHeaderConverter());
	public static final SingletonHeaderType<String> IF_NONE_MATCH = new BasicSingletonHeaderType<>("If-None-Match", new PlainStringHeaderConverter());
	public static final SingletonHeaderType<String> IF_MATCH = new BasicSingletonHeaderType<>("If-Match", new PlainStringHeaderConverter());
}
