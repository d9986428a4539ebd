package com.meltarix.davsync.davclient.xml;

import java.net.URI;

import org.dmfs.xmlobjects.pull.ParserContext;

/**
 * Parser context that knows the URI of the response being parsed, so hrefs can be resolved against it.
 */
public final class DavParserContext extends ParserContext
{
    private final URI uri;


    public DavParserContext(URI uri)
    {
        this.uri = uri;
    }


    public URI uri()
    {
        return uri;
    }
}
