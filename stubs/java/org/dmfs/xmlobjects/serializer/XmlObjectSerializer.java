// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.serializer;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.QualifiedName;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes objects as XML documents through their descriptors' builders.
 */
public final class XmlObjectSerializer
{
	/**
	 * Receives the children of an element being written.
	 */
	public interface IXmlChildWriter
	{
		<T> void writeChild(ElementDescriptor<T> descriptor, T child, SerializerContext context) throws SerializerException, IOException;

		void writeText(String text, SerializerContext context) throws SerializerException, IOException;
	}

	/**
	 * Receives the attributes of an element being written.
	 */
	public interface IXmlAttributeWriter
	{
	}

	private String encoding;

	public XmlObjectSerializer setOutput(SerializerContext context, OutputStream out, String encoding) throws SerializerException, IOException
	{
		try
		{
			context.serializer = XmlPullParserFactory.newInstance().newSerializer();
		}
		catch (XmlPullParserException e)
		{
			throw new SerializerException("Can't create XML serializer", e);
		}
		context.serializer.setOutput(out, encoding);
		this.encoding = encoding;
		return this;
	}

	public <T> XmlObjectSerializer serialize(SerializerContext context, ElementDescriptor<T> descriptor, T object) throws SerializerException,
		IOException
	{
		context.serializer.startDocument(encoding, null);
		write(context, descriptor, object);
		context.serializer.endDocument();
		context.serializer.flush();
		return this;
	}

	private static <T> void write(SerializerContext context, ElementDescriptor<T> descriptor, T object) throws SerializerException, IOException
	{
		XmlSerializer serializer = context.serializer;
		QualifiedName name = descriptor.qualifiedName;
		if (!name.namespace.isEmpty() && serializer.getPrefix(name.namespace, false) == null)
		{
			serializer.setPrefix("n" + context.prefixes++, name.namespace);
		}
		serializer.startTag(name.namespace, name.name);
		// The attribute writer handed to the builder has no methods in this stub, so a builder
		// cannot write any attribute, unlike the library's writer, which takes attribute writes.
		descriptor.builder.writeAttributes(descriptor, object, new IXmlAttributeWriter()
		{
		}, context);
		descriptor.builder.writeChildren(descriptor, object, new IXmlChildWriter()
		{
			@Override
			public <V> void writeChild(ElementDescriptor<V> childDescriptor, V child, SerializerContext context) throws SerializerException,
				IOException
			{
				write(context, childDescriptor, child);
			}

			@Override
			public void writeText(String text, SerializerContext context) throws IOException
			{
				context.serializer.text(text);
			}
		}, context);
		serializer.endTag(name.namespace, name.name);
	}
}
