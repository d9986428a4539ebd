package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.Serializable;

/**
 * A DAV:prop element with property values.
 */
public interface ValueProp extends Serializable<ValueProp>
{
    <T> boolean hasProperty(PropertyType<T> propertyType);


    <T> T propertyValue(PropertyType<T> propertyType) throws IllegalStateException;
}
