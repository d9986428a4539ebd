// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.pull;

import org.dmfs.xmlobjects.ElementDescriptor;

/**
 * The elements (from the root down) an element has to be inside of to be pulled.
 */
public final class XmlPath
{
	final ElementDescriptor<?>[] path;

	public XmlPath(ElementDescriptor<?>... path)
	{
		this.path = path.clone();
	}
}
