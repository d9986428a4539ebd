/*
 * Wraps each request in a BearerAuthRequestDecorator, so the given access token is sent as bearer
 * authorization.
 */
package com.meltarix.davsync.syncservice.legacy;

import org.dmfs.httpclient.HttpRequest;
import org.dmfs.oauth2.client.OAuth2AccessToken;
import org.dmfs.oauth2.client.http.decorators.BearerAuthRequestDecorator;

public final class BasicOAuth2RequestAuthenticator implements OAuth2RequestAuthenticator
{
    private final OAuth2AccessToken accessToken;

    public BasicOAuth2RequestAuthenticator(OAuth2AccessToken accessToken)
    {
        this.accessToken = accessToken;
    }

    @Override
    public <T> HttpRequest<T> authenticate(HttpRequest<T> request)
    {
        return new BearerAuthRequestDecorator<>(request, accessToken);
    }
}
