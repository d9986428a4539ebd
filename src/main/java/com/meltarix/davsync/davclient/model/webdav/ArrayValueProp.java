/*
 * Holds a fixed array of properties and answers lookups by a linear scan that compares property
 * types with equals. Both lookups use the first entry of a matching type. It also serialises
 * itself as a DAV:prop element whose children are the properties in array order.
 */
package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.AttributeWriter;
import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializer;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * A {@link ValueProp} that wraps a simple array.
 */
public final class ArrayValueProp implements ValueProp, Serializer<ValueProp>
{
    private final Property<?>[] properties;


    public ArrayValueProp(List<Property> properties)
    {
        // toArray fills the freshly sized array, so no clone is needed, and later changes to the
        // list do not reach this object.
        this(false, properties.toArray(new Property[properties.size()]));
    }


    private ArrayValueProp(boolean copy, Property<?>... properties)
    {
        // The array is cloned only when copy is true.
        this.properties = copy ? properties.clone() : properties;
    }


    @Override
    public <T> boolean hasProperty(PropertyType<T> propertyType)
    {
        boolean found = false;
        for (Property<?> p : properties)
        {
            if (propertyType.equals(p.propertyType()))
            {
                found = true;
                break;
            }
        }
        return found;
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T> T propertyValue(PropertyType<T> propertyType) throws IllegalStateException
    {
        for (Property<?> p : properties)
        {
            if (propertyType.equals(p.propertyType()))
            {
                // The unchecked cast assumes a property of PropertyType<T> holds a T, and a
                // mismatch shows up as ClassCastException in the caller.
                return (T) p.value();
            }
        }

        // A type with no matching entry raises NoSuchElementException, which includes the case of
        // an empty array.
        throw new NoSuchElementException(String.format("The requested property '%s' doesn't exist in this ValueProp", propertyType.toString()));
    }


    @Override
    public QualifiedName qualifiedName()
    {
        return QualifiedName.get("DAV:", "prop");
    }


    @Override
    public Serializer<ValueProp> serializer()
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
        for (Property<?> property : properties)
        {
            // Every entry is written in array order, including repeated types.
            childWriter.write(property, context);
        }
    }
}
