/*
 * Holds one brand's token endpoints and client credentials as Jackson read them. Each call builds
 * a new BasicOAuth2Client that pairs one of the two endpoints with the same credentials; nothing
 * is cached between calls.
 */
package com.meltarix.portal.authenticator.oauth2client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

import org.dmfs.oauth2.client.BasicOAuth2Client;
import org.dmfs.oauth2.client.OAuth2Client;

/**
 * One brand's OAuth2 config, deserialized by Jackson from the JSON keys "token-endpoint",
 * "legacy-token-endpoint" and "client" (client id and secret, see JsonOAuth2ClientCredentials).
 */
public final class JsonOAuth2ClientFactory implements OAuth2ClientFactory {

    private final URI tokenEndpoint;
    private final URI legacyTokenEndpoint;
    private final JsonOAuth2ClientCredentials credentials;

    /**
     * Jackson calls this constructor with the named JSON properties; a property absent from the
     * JSON arrives as null and is stored as it is.
     */
    @JsonCreator
    public JsonOAuth2ClientFactory(@JsonProperty("token-endpoint") URI tokenEndpoint, @JsonProperty("legacy-token-endpoint") URI legacyTokenEndpoint,
            @JsonProperty("client") JsonOAuth2ClientCredentials credentials) {
        this.tokenEndpoint = tokenEndpoint;
        this.legacyTokenEndpoint = legacyTokenEndpoint;
        this.credentials = credentials;
    }

    @Override
    public OAuth2Client oAuth2Client() {
        return new BasicOAuth2Client(tokenEndpoint, credentials);
    }

    @Override
    public OAuth2Client legacyTokenOAuth2Client() {
        return new BasicOAuth2Client(legacyTokenEndpoint, credentials);
    }
}
