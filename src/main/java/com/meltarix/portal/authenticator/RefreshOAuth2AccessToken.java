/*
 * Minimal OAuth2AccessToken that only carries a refresh token and a scope, built by Authenticator
 * as the input to TokenRefreshGrant. accessToken, tokenType and expiriationDate return null, and
 * hasRefreshToken always reports true. The grant therefore uses only refreshToken() and scope().
 */
package com.meltarix.portal.authenticator;

import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.oauth2.client.OAuth2AccessToken;
import org.dmfs.oauth2.client.OAuth2Scope;
import org.dmfs.rfc5545.DateTime;

final class RefreshOAuth2AccessToken implements OAuth2AccessToken
{
    private final String refreshToken;
    private final OAuth2Scope scope;


    /**
     * The scope passed in by Authenticator is the requested authTokenType wrapped in a
     * StringScope.
     */
    public RefreshOAuth2AccessToken(String refreshToken, OAuth2Scope scope)
    {
        this.refreshToken = refreshToken;
        this.scope = scope;
    }


    @Override
    public String accessToken() throws ProtocolException
    {
        return null;
    }


    public String tokenType() throws ProtocolException
    {
        return null;
    }


    @Override
    public boolean hasRefreshToken()
    {
        return true;
    }


    @Override
    public String refreshToken() throws ProtocolException
    {
        return refreshToken;
    }


    public DateTime expiriationDate() throws ProtocolException
    {
        return null;
    }


    @Override
    public OAuth2Scope scope() throws ProtocolException
    {
        return scope;
    }
}
