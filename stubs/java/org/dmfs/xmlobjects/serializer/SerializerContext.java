// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.serializer;

import org.dmfs.xmlobjects.XmlContext;
import org.xmlpull.v1.XmlSerializer;

public class SerializerContext
{
	final XmlContext xmlContext;
	XmlSerializer serializer;
	int prefixes;

	public SerializerContext(XmlContext xmlContext)
	{
		this.xmlContext = xmlContext;
	}
}
