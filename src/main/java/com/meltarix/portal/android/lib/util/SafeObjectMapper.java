/*
 * An ObjectMapper whose constructors all switch off failing on unknown JSON properties, so fields
 * the target class does not declare are skipped instead of raising an exception.
 */
package com.meltarix.portal.android.lib.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;

/**
 * Convenience class that extends {@link ObjectMapper} and disables the
 * {@link DeserializationFeature#FAIL_ON_UNKNOWN_PROPERTIES} property.
 */
public class SafeObjectMapper extends ObjectMapper {

    public SafeObjectMapper() {
        disableFailOnUnknownProperties();
    }

    public SafeObjectMapper(JsonFactory jf) {
        super(jf);
        disableFailOnUnknownProperties();
    }

    public SafeObjectMapper(ObjectMapper src) {
        super(src);
        // Runs after the copy, so the feature ends up off whatever setting src had.
        disableFailOnUnknownProperties();
    }

    public SafeObjectMapper(JsonFactory jf, DefaultSerializerProvider sp,
                           DefaultDeserializationContext dc) {
        super (jf, sp, dc);
        disableFailOnUnknownProperties();
    }

    private void disableFailOnUnknownProperties() {
        // Called last in every constructor, after the superclass has set its defaults.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

}
