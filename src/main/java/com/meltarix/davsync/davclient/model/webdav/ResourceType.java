package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.Serializable;

/**
 * One entry of a DAV:resourcetype, e.g. DAV:collection. Resource types are equal when their names are.
 */
public interface ResourceType extends Serializable<ResourceType>
{
}
