package com.meltarix.portal.network.oauth2.http;

import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.oauth2.client.OAuth2Scope;
import org.dmfs.oauth2.client.http.entities.XWwwFormUrlEncodedEntity;
import org.dmfs.oauth2.client.http.requests.AbstractAccessTokenRequest;
import org.dmfs.oauth2.client.utils.ImmutableEntry;

/**
 * Custom request for legacy token exchange.
 */
public final class LegacyTokenExchangeRequest extends AbstractAccessTokenRequest
{
    private final OAuth2Scope scope;
    private final String tokenType;
    private final String legacyToken;
    private final String deviceName;

    /**
     * Creates the request to exchange the legacy token for the access token.
     *
     * @param tokenType
     *         the token type
     * @param legacyToken
     *         legacy token
     * @param scope
     *         the required scope
     * @param deviceName
     *         the device name
     */
    public LegacyTokenExchangeRequest(String tokenType, String legacyToken, OAuth2Scope scope, String deviceName)
    {
        // The scope goes to the superclass and is also kept here, because requestEntity sends it
        // as a form field.
        super(scope);

        this.scope = scope;
        this.tokenType = tokenType;
        this.legacyToken = legacyToken;
        this.deviceName = deviceName;
    }

    @Override
    public HttpRequestEntity requestEntity()
    {
        // Sends the four values as form fields. A null scope fails here on toString, not in the
        // constructor.
        return new XWwwFormUrlEncodedEntity(
                new ImmutableEntry("legacy_token", legacyToken),
                new ImmutableEntry("token_type", tokenType),
                new ImmutableEntry("device_name", deviceName),
                new ImmutableEntry("scope", scope.toString()));
    }
}
