package com.meltarix.portal.android.lib.network;

import com.meltarix.portal.android.lib.util.SafeObjectMapper;

/**
 * Retrofit converter on Jackson that ignores properties the classes don't know.
 */
public class JacksonConverter extends retrofit.converter.JacksonConverter {

    public JacksonConverter() {
        super(new SafeObjectMapper());
    }
}
