/*
 * Adds access to a sync token on top of MultistatusReader, and reading the token may fail with an
 * I/O or protocol error.
 */
package com.meltarix.davsync.davclient.model.webdav;

import java.io.IOException;

import org.dmfs.httpclient.exceptions.ProtocolException;

public interface SyncMultistatusReader extends MultistatusReader
{
    String syncToken() throws IOException, ProtocolException;
}
