/*
 * Read access to one parsed multistatus entry: its href, its status and property values looked up
 * by type.
 */
package com.meltarix.davsync.davclient.model.webdav;

import java.net.URI;

import org.dmfs.httpclient.HttpStatus;

/**
 * An (unnamed) WebDAV response.
 */
public interface Response
{
    URI href() throws IllegalStateException;


    HttpStatus status();


    <T> T propertyValue(PropertyType<T> propertyType) throws IllegalStateException;
}
