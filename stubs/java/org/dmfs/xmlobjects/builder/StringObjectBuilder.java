// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.builder;

import java.io.IOException;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;
import org.dmfs.xmlobjects.serializer.XmlObjectSerializer;

/**
 * The element text as a String; null writes an empty element.
 */
public final class StringObjectBuilder extends AbstractObjectBuilder<String>
{
	public static final StringObjectBuilder INSTANCE = new StringObjectBuilder();

	@Override
	public String update(ElementDescriptor<String> descriptor, String object, String text, ParserContext context)
	{
		return text;
	}

	@Override
	public void writeChildren(ElementDescriptor<String> descriptor, String object, XmlObjectSerializer.IXmlChildWriter childWriter,
		SerializerContext context) throws SerializerException, IOException
	{
		if (object != null)
		{
			childWriter.writeText(object, context);
		}
	}
}
