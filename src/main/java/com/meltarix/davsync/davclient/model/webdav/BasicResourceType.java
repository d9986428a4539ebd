/*
 * Represents one resource type by its qualified name alone and serves as its own serializer. It
 * writes no attributes and no children, so it always appears as an empty element such as
 * DAV:collection.
 */
package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.AttributeWriter;
import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializer;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;

/**
 * A resource type identified by its element name, written as an empty element.
 */
public final class BasicResourceType implements ResourceType, Serializer<ResourceType>
{
    private final QualifiedName qualifiedName;


    public BasicResourceType(QualifiedName qualifiedName)
    {
        this.qualifiedName = qualifiedName;
    }


    @Override
    public QualifiedName qualifiedName()
    {
        return qualifiedName;
    }


    @Override
    public Serializer<ResourceType> serializer()
    {
        return this;
    }


    @Override
    public void serializeAttributes(AttributeWriter attributeWriter, SerializerContext context)
    {
        // no attributes
    }


    @Override
    public void serializeChildren(ChildWriter childWriter, SerializerContext context)
    {
        // empty element
    }


    /**
     * Compares against any ResourceType implementation by name only, so a type built by the parser
     * matches one created in code; hashCode uses the same name so the two stay consistent in sets.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof ResourceType && qualifiedName.equals(((ResourceType) o).qualifiedName());
    }


    @Override
    public int hashCode()
    {
        return qualifiedName.hashCode();
    }
}
