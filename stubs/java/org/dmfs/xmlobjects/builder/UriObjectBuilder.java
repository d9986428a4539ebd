// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.builder;

import java.io.IOException;
import java.net.URI;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;
import org.dmfs.xmlobjects.serializer.XmlObjectSerializer;

/**
 * The element text as a URI.
 */
public final class UriObjectBuilder extends AbstractObjectBuilder<URI>
{
	public static final UriObjectBuilder INSTANCE = new UriObjectBuilder();

	@Override
	public URI update(ElementDescriptor<URI> descriptor, URI object, String text, ParserContext context) throws XmlObjectPullParserException
	{
		try
		{
			return URI.create(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new XmlObjectPullParserException("Invalid URI " + text, e);
		}
	}

	@Override
	public void writeChildren(ElementDescriptor<URI> descriptor, URI object, XmlObjectSerializer.IXmlChildWriter childWriter,
		SerializerContext context) throws SerializerException, IOException
	{
		if (object != null)
		{
			childWriter.writeText(object.toASCIIString(), context);
		}
	}
}
