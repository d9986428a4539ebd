/*
 * Target into which serializers write element content: a nested serializable element, an object
 * through its element descriptor, or plain text.
 */
package com.meltarix.davsync.davclient.xml;

import java.io.IOException;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Receives the content of an element: nested elements and text.
 */
public interface ChildWriter
{
    <T> void write(Serializable<T> serializable, SerializerContext context) throws IOException, SerializerException;


    <T> void write(ElementDescriptor<T> descriptor, T object, SerializerContext context) throws IOException, SerializerException;


    /**
     * Plain-text form, used for scalar values such as toString output and vCard text.
     */
    void write(String text, SerializerContext context) throws IOException, SerializerException;
}
