package com.meltarix.android.pgp.trinity.rest;

/**
 * The library's Retrofit converter on Jackson (unknown fields skipped), under the name the trinity clients use.
 */
public class JacksonConverter extends com.meltarix.portal.android.lib.network.JacksonConverter {
}
