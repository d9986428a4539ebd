/*
 * Stands in for a propstat with no content: status is NONE, every property is absent, and reading
 * any property throws IllegalStateException.
 */
package com.meltarix.davsync.davclient.model.webdav;

import org.dmfs.httpclient.HttpStatus;

/**
 * A simple null object PropStat.
 */
public final class EmptyPropStat implements PropStat
{
    /**
     * One shared instance, which PropStatBuilder detects with instanceof.
     */
    public final static PropStat INSTANCE = new EmptyPropStat();


    @Override
    public HttpStatus status()
    {
        return HttpStatus.NONE;
    }


    @Override
    public <T> boolean hasProperty(PropertyType<T> propertyType)
    {
        return false;
    }


    @Override
    public <T> T propertyValue(PropertyType<T> propertyType) throws IllegalArgumentException
    {
        throw new IllegalStateException("Tried to access empty propstat.");
    }

}
