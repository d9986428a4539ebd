package com.meltarix.davsync.davclient.xml;

import org.dmfs.xmlobjects.QualifiedName;

/**
 * An object that can be written as an XML element of its own name.
 */
public interface Serializable<T>
{
    QualifiedName qualifiedName();


    Serializer<T> serializer();
}
