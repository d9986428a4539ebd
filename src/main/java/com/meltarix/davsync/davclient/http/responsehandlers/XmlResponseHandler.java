package com.meltarix.davsync.davclient.http.responsehandlers;

import org.dmfs.httpclient.HttpResponseHandler;

/**
 * Base for all {@link HttpResponseHandler}s that parse an XML response entity.
 *
 */
public abstract class XmlResponseHandler<T> implements HttpResponseHandler<T> {

}
