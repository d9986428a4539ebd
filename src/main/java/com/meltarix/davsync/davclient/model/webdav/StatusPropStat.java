/*
 * Decorates another propstat with an HTTP status. status() answers from its own field, while
 * property checks and lookups pass unchanged to the wrapped propstat.
 */
package com.meltarix.davsync.davclient.model.webdav;

import org.dmfs.httpclient.HttpStatus;

public final class StatusPropStat implements PropStat
{
    private final HttpStatus status;
    private final PropStat decorated;


    public StatusPropStat(HttpStatus status, PropStat decorated)
    {
        this.status = status;
        this.decorated = decorated;
    }


    @Override
    public HttpStatus status()
    {
        return status;
    }


    @Override
    public <T> boolean hasProperty(PropertyType<T> propertyType)
    {
        return decorated.hasProperty(propertyType);
    }


    @Override
    public <T> T propertyValue(PropertyType<T> propertyType) throws IllegalArgumentException
    {
        return decorated.propertyValue(propertyType);
    }

}
