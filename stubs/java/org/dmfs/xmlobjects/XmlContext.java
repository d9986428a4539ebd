// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects;

import java.util.HashMap;
import java.util.Map;

/**
 * A namespace of element descriptors: each qualified name maps to at most one descriptor.
 */
public final class XmlContext
{
	private final Map<QualifiedName, ElementDescriptor<?>> descriptors = new HashMap<>();

	synchronized void put(ElementDescriptor<?> descriptor)
	{
		descriptors.put(descriptor.qualifiedName, descriptor);
	}

	synchronized ElementDescriptor<?> get(QualifiedName qualifiedName)
	{
		return descriptors.get(qualifiedName);
	}
}
