/*
 * Builds the OAuth2 client factory for a brand from JSON config decrypted by OAuthCredentialStore.
 * The JSON is a map keyed by brand name, and each value is deserialized as a
 * JsonOAuth2ClientFactory. The config is read and parsed afresh on every call.
 */
package com.meltarix.portal.authenticator.oauth2client;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public final class JsonOAuth2ClientFactoryFactory implements OAuth2ClientFactoryFactory {
    private final Context context;

    public JsonOAuth2ClientFactoryFactory(Context context) {
        this.context = context;
    }

    @Override
    public OAuth2ClientFactory oAuth2ClientFactory(String brand) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown properties are ignored, so extra fields in the JSON do not make parsing fail.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            // Do not cache!
            OAuthCredentialStore credentialStore = new OAuthCredentialStore();
            Map<String, JsonOAuth2ClientFactory> map = objectMapper.readValue(credentialStore.getDecryptedOAuthJson(), new TypeReference<Map<String, JsonOAuth2ClientFactory>>() {
            });

            if (map.containsKey(brand)) {
                return map.get(brand);
            }

            // Thrown inside the try block, so the catch below rewraps it. Callers see a
            // RuntimeException both for a missing brand and for unreadable config.
            throw new IllegalArgumentException(String.format("No OAuth2 config for brand '%s' found.", brand));

        } catch (Exception e) {
            throw new RuntimeException(String.format("Can't read OAuth2 config for brand '%s'.", brand), e);
        }
    }
}
