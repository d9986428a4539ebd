/*
 * Serialises a DAV:propfind request body whose only child is the given PropTypes, so the request
 * names exactly the property types that object writes.
 */
package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.AttributeWriter;
import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializer;

import java.io.IOException;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

public final class PropertyPropFind implements PropFind, Serializer<PropFind>
{
    private final PropTypes properties;


    public PropertyPropFind(PropTypes properties)
    {
        this.properties = properties;
    }


    @Override
    public QualifiedName qualifiedName()
    {
        return QualifiedName.get("DAV:", "propfind");
    }


    @Override
    public Serializer<PropFind> serializer()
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
        // The nested element supplies its own name and content; ArrayPropTypes, for example,
        // writes DAV:prop with one child per distinct type.
        childWriter.write(properties, serializerContext);
    }

}
