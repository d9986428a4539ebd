/*
 * Turns each parsed resource-type element into a BasicResourceType named after that element, so
 * any child of DAV:resourcetype becomes a type without needing a class of its own.
 */
package com.meltarix.davsync.davclient.model.builder;

import com.meltarix.davsync.davclient.model.webdav.BasicResourceType;
import com.meltarix.davsync.davclient.model.webdav.ResourceType;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;

/**
 * Builds a resource type from the name of its element, e.g. DAV:collection.
 */
public final class ResourceTypeBuilder extends AbstractObjectBuilder<ResourceType>
{
    /**
     * Holds no state, so one shared instance serves every parse.
     */
    public static final ResourceTypeBuilder INSTANCE = new ResourceTypeBuilder();


    /**
     * Ignores the recycled object and always returns a new instance.
     */
    @Override
    public ResourceType get(ElementDescriptor<ResourceType> descriptor, ResourceType recycled, ParserContext parserContext)
    {
        return new BasicResourceType(descriptor.qualifiedName);
    }
}
