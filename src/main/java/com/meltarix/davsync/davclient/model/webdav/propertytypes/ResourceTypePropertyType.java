/*
 * DAV:resourcetype property whose value is a set of ResourceType objects, each written as a nested
 * element of its own.
 */
package com.meltarix.davsync.davclient.model.webdav.propertytypes;

import com.meltarix.davsync.davclient.model.webdav.ResourceType;
import com.meltarix.davsync.davclient.xml.ChildWriter;

import java.io.IOException;
import java.util.Set;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * DAV:resourcetype, holding one empty element per resource type.
 */
public final class ResourceTypePropertyType extends TrivialPropertyType<Set<ResourceType>>
{
    public ResourceTypePropertyType(QualifiedName qualifiedName)
    {
        super(qualifiedName);
    }


    @Override
    public void serializeValue(ChildWriter childWriter, Set<ResourceType> value, SerializerContext context) throws IOException,
            SerializerException
    {
        for (ResourceType resourceType : value)
        {
            // Each type writes itself through its own serializer; for BasicResourceType that is an
            // empty element, so a set holding collection and addressbook yields two empty
            // children.
            childWriter.write(resourceType, context);
        }
    }
}
