package com.meltarix.portal.authenticator.oauth2client;

/**
 * Gives the OAuth2 client configuration of a brand.
 */
public interface OAuth2ClientFactoryFactory {
    OAuth2ClientFactory oAuth2ClientFactory(String brand);
}
