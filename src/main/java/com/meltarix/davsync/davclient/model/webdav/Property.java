package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.Serializable;

/**
 * A representation of a WebDAV property.
 */
public interface Property<T> extends Serializable
{
    /**
     * The type supplies the element name and the value's serialisation.
     */
    PropertyType<T> propertyType();


    T value();
}
