package com.meltarix.davsync.davclient.http.requests;

import org.dmfs.httpclient.HttpRequest;

/**
 * Abstract WebDAV HTTP request.
 * 
 * @param <T>
 *            The response type.
 */
public abstract class AbstractDavRequest<T> implements HttpRequest<T> {

}
