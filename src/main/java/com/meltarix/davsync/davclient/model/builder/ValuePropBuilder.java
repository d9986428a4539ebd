/*
 * Collects the property children of a prop element into an ArrayValueProp. No partial object is
 * built. Instead, the list being filled lives in the parser context's state: get sets it up,
 * update appends to it and finish reads it back. The state must therefore still hold this list
 * when finish runs for the same element.
 */
package com.meltarix.davsync.davclient.model.builder;

import com.meltarix.davsync.davclient.model.webdav.ArrayValueProp;
import com.meltarix.davsync.davclient.model.webdav.Property;
import com.meltarix.davsync.davclient.model.webdav.ValueProp;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;

public final class ValuePropBuilder extends AbstractObjectBuilder<ValueProp>
{
    @Override
    public ValueProp get(ElementDescriptor<ValueProp> descriptor, ValueProp recycled, ParserContext parserContext) throws XmlObjectPullParserException
    {
        // 32 is only the initial capacity, and the list grows as needed.
        parserContext.setState(new ArrayList<Property>(32));
        // The built object stays null through update, and a result exists only once finish wraps
        // the list.
        return null;
    }


    @SuppressWarnings("unchecked")
    @Override
    public <V> ValueProp update(ElementDescriptor<ValueProp> descriptor, ValueProp object, ElementDescriptor<V> childDescriptor, V child, ParserContext parserContext)
            throws XmlObjectPullParserException
    {
        // Children that are not Property instances, null included, are skipped.
        if (child instanceof Property<?>)
        {
            ((List<Property<?>>) parserContext.getState()).add((Property<?>) child);
        }
        return object;
    }


    @SuppressWarnings("unchecked")
    @Override
    public ValueProp finish(ElementDescriptor<ValueProp> descriptor, ValueProp value, ParserContext parserContext) throws XmlObjectPullParserException
    {
        // A prop element with no property children yields an ArrayValueProp with an empty array.
        return new ArrayValueProp((List<Property>) parserContext.getState());
    }
}
