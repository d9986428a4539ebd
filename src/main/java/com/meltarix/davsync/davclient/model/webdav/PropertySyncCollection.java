/*
 * Serialises a DAV:sync-collection request body from a sync token, a sync level and the requested
 * property types. It writes no attributes, and its children always come in the order sync-token,
 * sync-level, property list.
 */
package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.WebDav;
import com.meltarix.davsync.davclient.xml.AttributeWriter;
import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializer;

import java.io.IOException;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

public final class PropertySyncCollection implements SyncCollection, Serializer<SyncCollection>
{
    private final PropTypes properties;
    private final SyncLevel syncLevel;
    /**
     * Stored unchanged and written with the WebDav.SYNC_TOKEN descriptor, with no check in the
     * constructor.
     */
    private final String syncToken;


    /**
     * Create a {@link SyncCollection} with requested properties and the given sync-level and sync-token.
     */
    public PropertySyncCollection(PropTypes properties, SyncLevel syncLevel, String syncToken)
    {
        this.properties = properties;
        this.syncLevel = syncLevel;
        this.syncToken = syncToken;
    }


    @Override
    public QualifiedName qualifiedName()
    {
        return QualifiedName.get("DAV:", "sync-collection");
    }


    @Override
    public Serializer<SyncCollection> serializer()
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
        childWriter.write(WebDav.SYNC_TOKEN, syncToken, serializerContext);
        childWriter.write(WebDav.SYNC_LEVEL, syncLevel, serializerContext);
        // The PropTypes object supplies its own element name, as ArrayPropTypes does with
        // DAV:prop.
        childWriter.write(properties, serializerContext);

    }

}
