/*
 * Property type whose value is a single URI, written as one DAV:href child element rather than as
 * plain text.
 */
package com.meltarix.davsync.davclient.model.webdav.propertytypes;

import com.meltarix.davsync.davclient.WebDav;
import com.meltarix.davsync.davclient.xml.ChildWriter;

import java.io.IOException;
import java.net.URI;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * A property holding one DAV:href.
 */
public final class HrefPropertyType extends TrivialPropertyType<URI>
{
    public HrefPropertyType(QualifiedName qualifiedName)
    {
        super(qualifiedName);
    }


    @Override
    public void serializeValue(ChildWriter childWriter, URI value, SerializerContext context) throws IOException, SerializerException
    {
        // Hands the URI to the WebDav.HREF element descriptor, producing one nested href element
        // for the property value.
        childWriter.write(WebDav.HREF, value, context);
    }
}
