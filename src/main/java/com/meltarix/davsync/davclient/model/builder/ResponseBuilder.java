/*
 * Assembles one multistatus response entry while its XML is parsed. get creates a fresh mutable
 * ParsedResponse bound to the request URI taken from the DAV parser context. update then feeds it
 * the href, propstat and status children as they arrive. Hrefs are resolved against that URI, so
 * relative ones become absolute. Property lookups scan the collected propstats in arrival order.
 */
package com.meltarix.davsync.davclient.model.builder;

import com.meltarix.davsync.davclient.WebDav;
import com.meltarix.davsync.davclient.model.webdav.PropStat;
import com.meltarix.davsync.davclient.model.webdav.PropertyType;
import com.meltarix.davsync.davclient.model.webdav.Response;
import com.meltarix.davsync.davclient.xml.DavParserContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.httpclient.HttpStatus;
import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;

public final class ResponseBuilder extends AbstractObjectBuilder<Response>
{
    @Override
    public Response get(ElementDescriptor<Response> descriptor, Response recycled, ParserContext parserContext) throws XmlObjectPullParserException
    {
        // The cast requires a DavParserContext, and any other context fails with
        // ClassCastException. The recycled object is ignored, so each element gets a new instance.
        URI uri = ((DavParserContext) parserContext).uri();
        return new ParsedResponse(uri);
    }


    @Override
    public <V> Response update(ElementDescriptor<Response> descriptor, Response object, ElementDescriptor<V> childDescriptor, V child, ParserContext context)
            throws XmlObjectPullParserException
    {
        ParsedResponse response = (ParsedResponse) object;

        // Children are matched by descriptor identity, and unrecognised children are dropped.
        if (childDescriptor == WebDav.HREF)
        {
            response.addUri((URI) child);
        }
        else if (childDescriptor == WebDav.PROPSTAT)
        {
            response.addPropstat((PropStat) child);
        }
        else if (childDescriptor == WebDav.STATUS)
        {
            // A later status element replaces an earlier one.
            response.setStatus((HttpStatus) child);
        }

        return object;
    }


    /**
     * Mutated only through its private adders, which only update in the enclosing builder calls.
     */
    private static class ParsedResponse implements Response
    {
        private final List<URI> uris = new ArrayList<>(16);
        /**
         * Remains NONE when the entry carries only propstats and no status element.
         */
        private HttpStatus status = HttpStatus.NONE;
        private final List<PropStat> propstats = new ArrayList<>(8);
        /**
         * Base for resolving hrefs; for example, base /cal/ and href item.ics give /cal/item.ics.
         */
        private final URI uri;


        public ParsedResponse(URI uri)
        {
            this.uri = uri;
        }


        @Override
        public URI href() throws IllegalStateException
        {
            /**
             * TODO: For multiple relative hrefs, which one to pick and why? Where is the original href/uri for the
             * response? Can there be multiple hrefs at all?
             */
            // The first href wins, already resolved; with no href element, List.get throws
            // IndexOutOfBoundsException.
            return uris.get(0);
        }


        @Override
        public HttpStatus status()
        {
            return status;
        }


        @Override
        public <T> T propertyValue(PropertyType<T> propertyType) throws IllegalStateException
        {
            // If two propstats carry the same property, the first one's value wins regardless of
            // its status.
            for (PropStat propstat : propstats)
            {
                if (propstat.hasProperty(propertyType))
                {
                    return propstat.propertyValue(propertyType);
                }
            }

            // Also reached when no propstat was parsed at all.
            throw new IllegalStateException(String.format("Unknown Property %s", propertyType.qualifiedName()));
        }


        private void addUri(URI uri)
        {
            // URI.resolve keeps an absolute href as it is and resolves a relative one against the
            // request URI.
            uris.add(this.uri.resolve(uri));
        }


        private void addPropstat(PropStat propstat)
        {
            propstats.add(propstat);
        }


        private void setStatus(HttpStatus status)
        {
            this.status = status;
        }

    }
}
