/*
 * Builds a PropStat from a parsed propstat element by stacking decorators on a shared empty
 * starting object. Each status child wraps the current object in a StatusPropStat, and each prop
 * child wraps it in a ValuePropPropStat. The outermost layer answers first. finish rejects an
 * element that produced no recognised child or no status.
 */
package com.meltarix.davsync.davclient.model.builder;

import com.meltarix.davsync.davclient.WebDav;
import com.meltarix.davsync.davclient.model.webdav.EmptyPropStat;
import com.meltarix.davsync.davclient.model.webdav.PropStat;
import com.meltarix.davsync.davclient.model.webdav.StatusPropStat;
import com.meltarix.davsync.davclient.model.webdav.ValueProp;
import com.meltarix.davsync.davclient.model.webdav.ValuePropPropStat;

import org.dmfs.httpclient.HttpStatus;
import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;

public final class PropStatBuilder extends AbstractObjectBuilder<PropStat>
{
    @Override
    public PropStat get(ElementDescriptor<PropStat> descriptor, PropStat recycled, ParserContext parserContext) throws XmlObjectPullParserException
    {
        return EmptyPropStat.INSTANCE;
    }

    @Override
    public <V> PropStat update(ElementDescriptor<PropStat> descriptor, PropStat object, ElementDescriptor<V> childDescriptor, V child, ParserContext parserContext)
            throws XmlObjectPullParserException
    {
        if (childDescriptor == WebDav.STATUS)
        {
            // Before a StatusPropStat enters the chain, status() reports NONE, because
            // EmptyPropStat returns NONE and ValuePropPropStat delegates status. Any other value
            // therefore means a status was already parsed.
            if (object.status() != HttpStatus.NONE)
            {
                throw new XmlObjectPullParserException("Duplicate status element in propstat");
            }

            // The current object becomes the wrapped one, so props added earlier stay reachable
            // through delegation.
            object = new StatusPropStat((HttpStatus) child, object);
        }
        else if (childDescriptor == WebDav.PROP)
        {
            // Any child other than status or prop falls through and leaves the object unchanged.
            object = new ValuePropPropStat((ValueProp) child, object);
        }

        return object;
    }


    @Override
    public PropStat finish(ElementDescriptor<PropStat> descriptor, PropStat object, ParserContext parserContext) throws XmlObjectPullParserException
    {
        // The object is still the shared empty instance only if update saw neither a status nor a
        // prop child.
        if (object instanceof EmptyPropStat)
        {
            throw new XmlObjectPullParserException("No child elements present.");
        }

        // A propstat that had a prop but no status ends up here.
        if (object.status() == HttpStatus.NONE)
        {
            throw new XmlObjectPullParserException("No status element present.");
        }

        return object;
    }

}
