package com.meltarix.davsync.davclient.xml;

/**
 * Receives the attributes of an element; none of the WebDAV request elements written here has any.
 */
public interface AttributeWriter
{
}
