/*
 * Property type holding a set of URIs, written as one DAV:href child element per entry.
 */
package com.meltarix.davsync.davclient.model.webdav.propertytypes;

import com.meltarix.davsync.davclient.WebDav;
import com.meltarix.davsync.davclient.xml.ChildWriter;

import java.io.IOException;
import java.net.URI;
import java.util.Set;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * A property holding any number of DAV:href elements.
 */
public final class HrefSetPropertyType extends TrivialPropertyType<Set<URI>>
{
    public HrefSetPropertyType(QualifiedName qualifiedName)
    {
        super(qualifiedName);
    }


    @Override
    public void serializeValue(ChildWriter childWriter, Set<URI> value, SerializerContext context) throws IOException, SerializerException
    {
        // Entries are written in the set's iteration order. An empty set leaves the property
        // element without children, and a null set throws when the loop starts.
        for (URI uri : value)
        {
            childWriter.write(WebDav.HREF, uri, context);
        }
    }
}
