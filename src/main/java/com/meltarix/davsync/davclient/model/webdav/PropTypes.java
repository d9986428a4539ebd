package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.Serializable;

/**
 * A list of property types to request, written as a DAV:prop element.
 */
public interface PropTypes extends Serializable<PropTypes>
{
}
