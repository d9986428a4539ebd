package com.meltarix.davsync.davclient.model.webdav;

import com.meltarix.davsync.davclient.xml.Serializable;

/**
 * The body of a PROPFIND request.
 */
public interface PropFind extends Serializable<PropFind>
{
}
