package com.meltarix.portal.ads.nma;

import com.fasterxml.jackson.databind.ObjectMapper;

import retrofit.converter.JacksonConverter;

/**
 * A Retrofit converter that reads and writes JSON with the given, configured ObjectMapper.
 */
public class JacksonCustomMapperConverter extends JacksonConverter {

    public JacksonCustomMapperConverter(ObjectMapper objectMapper) {
        super(objectMapper);
    }
}
