// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.builder;

import java.io.IOException;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;
import org.dmfs.xmlobjects.serializer.XmlObjectSerializer;

/**
 * Builds objects from elements (get, then update per text and per child, then finish) and writes them back. Every
 * step defaults to keeping the object as it is.
 */
public abstract class AbstractObjectBuilder<T>
{
	public T get(ElementDescriptor<T> descriptor, T recycle, ParserContext context) throws XmlObjectPullParserException
	{
		return recycle;
	}

	public T update(ElementDescriptor<T> descriptor, T object, String text, ParserContext context) throws XmlObjectPullParserException
	{
		return object;
	}

	public <V> T update(ElementDescriptor<T> descriptor, T object, ElementDescriptor<V> childDescriptor, V child, ParserContext context)
		throws XmlObjectPullParserException
	{
		return object;
	}

	public T finish(ElementDescriptor<T> descriptor, T object, ParserContext context) throws XmlObjectPullParserException
	{
		return object;
	}

	public void writeAttributes(ElementDescriptor<T> descriptor, T object, XmlObjectSerializer.IXmlAttributeWriter attributeWriter,
		SerializerContext context) throws SerializerException, IOException
	{
		// no attributes
	}

	public void writeChildren(ElementDescriptor<T> descriptor, T object, XmlObjectSerializer.IXmlChildWriter childWriter,
		SerializerContext context) throws SerializerException, IOException
	{
		// no children
	}
}
