/*
 * Header converter for plain strings: parsed values have surrounding whitespace trimmed, written
 * values go out unchanged, and a null value is rejected with IllegalArgumentException.
 */
package com.meltarix.davsync.davclient.http.headers;

import org.dmfs.httpclient.typedentity.EntityConverter;

public final class PlainStringHeaderConverter implements EntityConverter<String> {

    @Override
    public String value(String headerValueString) {
        return headerValueString.trim();
    }

    @Override
    public String valueString(String headerValue) {
        if (headerValue == null) {
            throw new IllegalArgumentException("header values must not be null.");
        }
        return headerValue;
    }

}
