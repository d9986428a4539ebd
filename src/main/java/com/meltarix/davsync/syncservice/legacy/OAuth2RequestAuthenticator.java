/*
 * Returns a request that adds authentication to the given one.
 */
package com.meltarix.davsync.syncservice.legacy;

import org.dmfs.httpclient.HttpRequest;

public interface OAuth2RequestAuthenticator
{
    <T> HttpRequest<T> authenticate(HttpRequest<T> request);
}
