package com.meltarix.android.pgp.trinity.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Retrofit converter on Jackson that skips fields it does not know.
 */
public class JacksonConverter extends retrofit.converter.JacksonConverter {

    public JacksonConverter() {
        super(new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
    }
}
