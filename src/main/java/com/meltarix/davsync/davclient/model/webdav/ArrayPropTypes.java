/*
 * Represents the DAV:prop element of a request that names which property types to ask for, and
 * serialises itself. It writes no attributes and one child per distinct property type, in
 * constructor order.
 */
package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.AttributeWriter;
import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializer;

import java.io.IOException;
import java.util.Set;

import org.dmfs.iterators.utils.SlimSet;
import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

public final class ArrayPropTypes implements PropTypes, Serializer<PropTypes>
{
    private final PropertyType<?>[] propertyTypes;


    public ArrayPropTypes(PropertyType<?>... propertyTypes)
    {
        // The varargs array is cloned, so later changes to the caller's array do not alter what is
        // written.
        this.propertyTypes = propertyTypes.clone();
    }


    @Override
    public QualifiedName qualifiedName()
    {
        return QualifiedName.get("DAV:", "prop");
    }


    @Override
    public Serializer<PropTypes> serializer()
    {
        return this;
    }


    @Override
    public void serializeAttributes(AttributeWriter attributeWriter, SerializerContext context)
    {
        // no attributes
    }


    @Override
    public void serializeChildren(ChildWriter childWriter, SerializerContext serializerContext) throws IOException, SerializerException
    {
        // Set.add returns false for a type already present. For example, input a, b, a is written
        // as a, b, with duplicates judged by the set's equality.
        Set<PropertyType<?>> alreadySerialized = new SlimSet<>(propertyTypes.length * 2);
        for (PropertyType<?> prop : propertyTypes)
        {
            if (alreadySerialized.add(prop))
            {
                // prevent duplicates
                childWriter.write(prop, serializerContext);
            }

        }
    }

}
