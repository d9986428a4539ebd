/*
 * Writes a vCard as the text content of the CardDAV address-data element; naming, requesting and
 * equality come from TrivialPropertyType, and only the way the value is written differs.
 */
package com.meltarix.davsync.davclient.model.carddav.propertytypes;

import com.meltarix.davsync.davclient.model.webdav.propertytypes.TrivialPropertyType;
import com.meltarix.davsync.davclient.xml.ChildWriter;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.IOException;

import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * CardDAV address-data: a vCard, written as vCard text.
 */
public final class AddressbookDataProperty extends TrivialPropertyType<VCard>
{
    public AddressbookDataProperty(QualifiedName qualifiedName)
    {
        super(qualifiedName);
    }


    @Override
    public void serializeValue(ChildWriter childWriter, VCard value, SerializerContext context) throws IOException, SerializerException
    {
        // Ezvcard renders the whole card as one vCard string, which is written as element text
        // rather than as nested XML elements.
        childWriter.write(Ezvcard.write(value).go(), context);
    }
}
