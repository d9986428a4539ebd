package com.meltarix.portal.network.oauth2.grants;

import com.meltarix.portal.network.oauth2.http.LegacyTokenExchangeRequest;

import java.io.IOException;

import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.oauth2.client.OAuth2AccessToken;
import org.dmfs.oauth2.client.OAuth2Client;
import org.dmfs.oauth2.client.OAuth2Scope;

/**
 * Legacy token exchange flow grant.
 */
public final class LegacyTokenExchangeGrant
{
    /**
     * Values are stored as given and not checked; they are only read when a token is requested.
     */
    private final OAuth2Client client;
    private final String tokenType;
    private final String legacyToken;
    private final OAuth2Scope scope;
    private final String deviceName;

    /**
     * Creates the grant.
     *
     * @param client
     *         the associated client
     * @param tokenType
     *         the token type
     * @param legacyToken
     *         legacy token
     * @param scope
     *         the required scope
     * @param deviceName
     *         the device name
     */
    public LegacyTokenExchangeGrant(
            OAuth2Client client,
            String tokenType,
            String legacyToken,
            OAuth2Scope scope,
            String deviceName)
    {
        this.client = client;
        this.tokenType = tokenType;
        this.legacyToken = legacyToken;
        this.scope = scope;
        this.deviceName = deviceName;
    }

    /**
     *  Method to retrieve access token.
     *
     * @param executor the executor
     * @return access token
     * @throws IOException in case of error
     * @throws ProtocolError in case of error
     * @throws ProtocolException in case of error
     */
    public OAuth2AccessToken accessToken(HttpRequestExecutor executor) throws IOException, ProtocolError, ProtocolException
    {
        // A fresh request is built on every call, so one grant can request tokens repeatedly. The
        // client runs the exchange through the given executor, and its IO and protocol errors
        // reach the caller unchanged.
        return client.accessToken(new LegacyTokenExchangeRequest(tokenType, legacyToken, scope, deviceName), executor);
    }
}
