// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.pull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.XmlContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pulls objects one at a time from an XML document. The elements along the path of a pull stay open between pulls;
 * their other children are built too and handed to the open parent's builder.
 */
public final class XmlObjectPull
{
	private final XmlPullParser parser;
	private final ParserContext parserContext;
	private XmlContext context = ElementDescriptor.DEFAULT_CONTEXT;

	private final List<ElementDescriptor<Object>> openDescriptors = new ArrayList<>();
	private final List<Object> openObjects = new ArrayList<>();

	public XmlObjectPull(XmlPullParser parser, ParserContext parserContext)
	{
		this.parser = parser;
		this.parserContext = parserContext;
	}

	public void setContext(XmlContext context)
	{
		this.context = context;
	}

	/**
	 * Returns the next element of the given type inside the given path, or null if the path's innermost element (or the
	 * document) ends first.
	 */
	@SuppressWarnings("unchecked")
	public <T> T pull(ElementDescriptor<T> type, T recycle, XmlPath path) throws XmlPullParserException, XmlObjectPullParserException,
		IOException
	{
		ElementDescriptor<?>[] elements = path.path;
		while (true)
		{
			int event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT)
			{
				return null;
			}
			int depth = openDescriptors.size();
			if (event == XmlPullParser.START_TAG)
			{
				QualifiedName name = QualifiedName.get(parser.getNamespace(), parser.getName());
				boolean onPath = depth <= elements.length && onPath(elements, depth);
				if (onPath && depth < elements.length && name.equals(elements[depth].qualifiedName))
				{
					// descend along the path
					ElementDescriptor<Object> descriptor = (ElementDescriptor<Object>) elements[depth];
					parserContext.enter();
					openDescriptors.add(descriptor);
					openObjects.add(descriptor.builder.get(descriptor, null, parserContext));
				}
				else if (onPath && depth == elements.length && name.equals(type.qualifiedName))
				{
					return parse(type, recycle);
				}
				else if (depth > 0)
				{
					ElementDescriptor<Object> parent = openDescriptors.get(depth - 1);
					ElementDescriptor<?> child = parent.childDescriptor(name, context);
					if (child == null)
					{
						skip();
					}
					else
					{
						openObjects.set(depth - 1, feed(parent, openObjects.get(depth - 1), child));
					}
				}
				else
				{
					skip();
				}
			}
			else if (event == XmlPullParser.END_TAG && depth > 0)
			{
				ElementDescriptor<Object> descriptor = openDescriptors.remove(depth - 1);
				Object object = descriptor.builder.finish(descriptor, openObjects.remove(depth - 1), parserContext);
				parserContext.leave();
				if (depth - 1 == elements.length && descriptor.qualifiedName.equals(type.qualifiedName))
				{
					return (T) object;
				}
				if (depth - 1 > 0)
				{
					ElementDescriptor<Object> parent = openDescriptors.get(depth - 2);
					openObjects.set(depth - 2, parent.builder.update(parent, openObjects.get(depth - 2), descriptor, object, parserContext));
				}
				if (depth - 1 < elements.length)
				{
					return null;
				}
			}
		}
	}

	private boolean onPath(ElementDescriptor<?>[] elements, int depth)
	{
		for (int i = 0; i < depth; ++i)
		{
			if (!openDescriptors.get(i).qualifiedName.equals(elements[i].qualifiedName))
			{
				return false;
			}
		}
		return true;
	}

	private <T, V> T feed(ElementDescriptor<T> parent, T parentObject, ElementDescriptor<V> childDescriptor) throws XmlPullParserException,
		XmlObjectPullParserException, IOException
	{
		return parent.builder.update(parent, parentObject, childDescriptor, parse(childDescriptor, null), parserContext);
	}

	/**
	 * Builds the element the parser is at the start tag of, including all its children.
	 */
	private <T> T parse(ElementDescriptor<T> descriptor, T recycle) throws XmlPullParserException, XmlObjectPullParserException, IOException
	{
		parserContext.enter();
		T object = descriptor.builder.get(descriptor, recycle, parserContext);
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next())
		{
			if (event == XmlPullParser.START_TAG)
			{
				ElementDescriptor<?> child = descriptor.childDescriptor(QualifiedName.get(parser.getNamespace(), parser.getName()), context);
				if (child == null)
				{
					skip();
				}
				else
				{
					object = feed(descriptor, object, child);
				}
			}
			else if (event == XmlPullParser.TEXT)
			{
				text.append(parser.getText());
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new XmlObjectPullParserException("Unexpected end of document in " + descriptor.qualifiedName);
			}
		}
		if (text.toString().trim().length() > 0)
		{
			object = descriptor.builder.update(descriptor, object, text.toString(), parserContext);
		}
		object = descriptor.builder.finish(descriptor, object, parserContext);
		parserContext.leave();
		return object;
	}

	/**
	 * Skips the element the parser is at the start tag of.
	 */
	private void skip() throws XmlPullParserException, IOException
	{
		for (int level = 1; level > 0;)
		{
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
			{
				level++;
			}
			else if (event == XmlPullParser.END_TAG)
			{
				level--;
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				return;
			}
		}
	}
}
