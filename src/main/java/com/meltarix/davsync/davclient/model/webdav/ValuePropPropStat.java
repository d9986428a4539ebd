/*
 * Decorates another propstat with a set of property values. Property checks and lookups go only to
 * its own ValueProp, while status() passes through to the wrapped propstat, so a status set
 * earlier in the chain stays visible.
 */
package com.meltarix.davsync.davclient.model.webdav;

import org.dmfs.httpclient.HttpStatus;

public final class ValuePropPropStat implements PropStat
{
    private final ValueProp properties;
    private final PropStat decorated;


    public ValuePropPropStat(ValueProp properties, PropStat decorated)
    {
        this.properties = properties;
        this.decorated = decorated;
    }


    @Override
    public HttpStatus status()
    {
        return decorated.status();
    }


    @Override
    public <T> boolean hasProperty(PropertyType<T> propertyType)
    {
        return properties.hasProperty(propertyType);
    }


    @Override
    public <T> T propertyValue(PropertyType<T> propertyType) throws IllegalArgumentException
    {
        return properties.propertyValue(propertyType);
    }

}
