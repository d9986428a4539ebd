/*
 * Pairs one property type with one value and serialises the pair as an XML element. The element
 * name and the way the value is written both come from the property type, so this class only
 * carries the pair, and it writes no attributes.
 */
package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.AttributeWriter;
import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializer;

import java.io.IOException;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

public final class BasicProperty<T> implements Property<T>, Serializer<Property<T>>
{
    private final PropertyType<T> propertyType;
    private final T value;


    public BasicProperty(PropertyType<T> propertyType, T value)
    {
        this.propertyType = propertyType;
        this.value = value;
    }


    @Override
    public PropertyType<T> propertyType()
    {
        return propertyType;
    }


    @Override
    public T value()
    {
        return value;
    }


    @Override
    public QualifiedName qualifiedName()
    {
        // Deriving the name from the type keeps the element name and the value encoding
        // consistent.
        return propertyType.qualifiedName();
    }


    @Override
    public Serializer<Property<T>> serializer()
    {
        return this;
    }


    @Override
    public void serializeAttributes(AttributeWriter attributeWriter, SerializerContext context)
    {
        // no attributes
    }


    @Override
    public void serializeChildren(ChildWriter childWriter, SerializerContext context) throws IOException, SerializerException
    {
        // The stored value, which is whatever the constructor received, is passed unchanged to the
        // property type, which turns it into child content.
        propertyType.serializeValue(childWriter, value, context);
    }
}
