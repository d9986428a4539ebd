/*
 * Base for property types identified only by their qualified name. Written as a request, it is an
 * empty element of that name; a value is written separately through serializeValue, which by
 * default writes toString text and is the one member subclasses can override. Every other member
 * is final, so naming, equality and the request form are the same for all subclasses.
 */
package com.meltarix.davsync.davclient.model.webdav.propertytypes;

import com.meltarix.davsync.davclient.model.webdav.PropertyType;
import com.meltarix.davsync.davclient.xml.AttributeWriter;
import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializer;

import java.io.IOException;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * A property type whose value is written as the text of its toString(). Property types are equal when their names
 * are.
 */
public class TrivialPropertyType<T> implements PropertyType<T>, Serializer<PropertyType<T>>
{
    private final QualifiedName qualifiedName;


    public TrivialPropertyType(QualifiedName qualifiedName)
    {
        this.qualifiedName = qualifiedName;
    }


    @Override
    public final QualifiedName qualifiedName()
    {
        return qualifiedName;
    }


    @Override
    public final Serializer<PropertyType<T>> serializer()
    {
        return this;
    }


    @Override
    public final void serializeAttributes(AttributeWriter attributeWriter, SerializerContext context)
    {
        // no attributes
    }


    @Override
    public final void serializeChildren(ChildWriter childWriter, SerializerContext context)
    {
        // requested by name only, so the element stays empty
    }


    @Override
    public void serializeValue(ChildWriter childWriter, T value, SerializerContext context) throws IOException, SerializerException
    {
        // A null value writes nothing, leaving the property element empty.
        if (value != null)
        {
            childWriter.write(value.toString(), context);
        }
    }


    @Override
    public final boolean equals(Object o)
    {
        // Matches any PropertyType with the same name, even one of another class, so a
        // HrefPropertyType and a TrivialPropertyType with one name are equal and hash alike.
        return o instanceof PropertyType && qualifiedName.equals(((PropertyType<?>) o).qualifiedName());
    }


    @Override
    public final int hashCode()
    {
        return qualifiedName.hashCode();
    }


    @Override
    public final String toString()
    {
        // Returns the name's text, never a property value.
        return qualifiedName.toString();
    }
}
