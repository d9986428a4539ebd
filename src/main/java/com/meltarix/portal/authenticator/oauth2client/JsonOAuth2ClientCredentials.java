/*
 * OAuth2 client credentials that Jackson builds from the JSON properties "client-id" and
 * "client-secret". Each token request is wrapped so it authenticates with HTTP Basic auth using
 * this id and secret.
 */
package com.meltarix.portal.authenticator.oauth2client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.dmfs.httpclient.HttpRequest;
import org.dmfs.oauth2.client.OAuth2ClientCredentials;
import org.dmfs.oauth2.client.http.decorators.BasicAuthRequestDecorator;

public final class JsonOAuth2ClientCredentials implements OAuth2ClientCredentials {

    private final String clientId;
    private final String clientSecret;

    @JsonCreator
    public JsonOAuth2ClientCredentials(@JsonProperty("client-id") String clientId, @JsonProperty("client-secret") String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Wraps the request rather than changing it; the id and secret become the Basic auth user name
     * and password.
     */
    @Override
    public <T> HttpRequest<T> authenticatedRequest(HttpRequest<T> request) {
        return new BasicAuthRequestDecorator<>(request, clientId, clientSecret);
    }

    public String clientId() {
        return clientId;
    }
}
