/*
 * Builds the AuthorityConfigFactory for a brand from the raw authority_config resource. That
 * resource is a JSON object keyed by brand name, and each value is read as a
 * JsonAuthorityConfigFactory. The whole resource is parsed again on every call. A brand missing
 * from it gets an EmptyAuthorityConfigFactory instead of an error.
 */
package com.meltarix.portal.authorities;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melletix.k9.R;

import java.io.InputStream;
import java.util.Map;

public final class JsonAuthorityConfigFactoryFactory implements AuthorityConfigFactoryFactory {
    private final Context context;

    public JsonAuthorityConfigFactoryFactory(Context context) {
        this.context = context;
    }

    @SuppressWarnings("checkstyle:magicnumber")
    @Override
    public AuthorityConfigFactory authorityConfigFactory(final String brand) {
        ObjectMapper mapper = new ObjectMapper();
        // Lets the JSON carry fields that the classes do not declare without failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            InputStream src = context.getResources().openRawResource(R.raw.authority_config);
            Map<String, JsonAuthorityConfigFactory> authorityConfigFactories = mapper.readValue(src, new TypeReference<Map<String, JsonAuthorityConfigFactory>>() {});
            if (!authorityConfigFactories.containsKey(brand)) {
                return new EmptyAuthorityConfigFactory();
            }
            return authorityConfigFactories.get(brand);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Can't read authority config for brand '%s'.", brand), e);
        }
    }
}
