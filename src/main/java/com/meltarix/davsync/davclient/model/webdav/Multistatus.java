package com.meltarix.davsync.davclient.model.webdav;

/**
 * A DAV:multistatus element; its responses are read through a {@link MultistatusReader}.
 */
public interface Multistatus
{
}
