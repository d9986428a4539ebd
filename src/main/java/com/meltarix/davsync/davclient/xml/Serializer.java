package com.meltarix.davsync.davclient.xml;

import java.io.IOException;

import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Writes the attributes and the content of a {@link Serializable}'s element.
 */
public interface Serializer<T>
{
    void serializeAttributes(AttributeWriter attributeWriter, SerializerContext context) throws IOException, SerializerException;


    void serializeChildren(ChildWriter childWriter, SerializerContext context) throws IOException, SerializerException;
}
