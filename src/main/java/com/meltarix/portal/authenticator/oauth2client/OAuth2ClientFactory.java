package com.meltarix.portal.authenticator.oauth2client;

import org.dmfs.oauth2.client.OAuth2Client;

/**
 * The OAuth2 clients of one brand: one for the regular token endpoint and one for the endpoint
 * that trades a legacy login token for OAuth2 tokens.
 */
public interface OAuth2ClientFactory {
    OAuth2Client oAuth2Client();

    OAuth2Client legacyTokenOAuth2Client();
}
