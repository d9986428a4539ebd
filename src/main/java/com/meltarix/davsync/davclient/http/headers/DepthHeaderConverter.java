/*
 * Converts a Depth to its header string using toString(). Only writing is supported, so value()
 * always throws UnsupportedOperationException.
 */
package com.meltarix.davsync.davclient.http.headers;

import com.meltarix.davsync.davclient.model.webdav.Depth;

import org.dmfs.httpclient.typedentity.EntityConverter;

public final class DepthHeaderConverter implements EntityConverter<Depth> {

    @Override
    public Depth value(String headerValueString) {
        throw new UnsupportedOperationException("parsing header values is not supported.");
    }

    @Override
    public String valueString(Depth headerValue) {
        return headerValue.toString();
    }

}
