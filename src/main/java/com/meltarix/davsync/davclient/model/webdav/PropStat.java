/*
 * Read view of a propstat: one HTTP status plus its properties, which callers can check with
 * hasProperty before reading with propertyValue.
 */
package com.meltarix.davsync.davclient.model.webdav;

import org.dmfs.httpclient.HttpStatus;

/**
 * Representation of a PropStat object.
 */
public interface PropStat
{
    HttpStatus status();

    <T> boolean hasProperty(PropertyType<T> propertyType);

    <T> T propertyValue(PropertyType<T> propertyType) throws IllegalArgumentException;
}
