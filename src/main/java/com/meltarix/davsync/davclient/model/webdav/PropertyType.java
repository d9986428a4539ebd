package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializable;

import java.io.IOException;

import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * The type of a WebDAV property. Serialised on its own it is the empty property element used to request the property.
 */
public interface PropertyType<T> extends Serializable<PropertyType<T>>
{
    /**
     * Writes a value of this type as the content of the property element.
     */
    void serializeValue(ChildWriter childWriter, T value, SerializerContext context) throws IOException, SerializerException;
}
