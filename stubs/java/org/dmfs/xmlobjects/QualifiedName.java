// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects;

/**
 * An XML name: namespace plus local name.
 */
public final class QualifiedName
{
	public final String namespace;
	public final String name;

	private QualifiedName(String namespace, String name)
	{
		this.namespace = namespace == null ? "" : namespace;
		this.name = name;
	}

	public static QualifiedName get(String namespace, String name)
	{
		return new QualifiedName(namespace, name);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof QualifiedName && namespace.equals(((QualifiedName) o).namespace) && name.equals(((QualifiedName) o).name);
	}

	@Override
	public int hashCode()
	{
		return namespace.hashCode() * 31 + name.hashCode();
	}

	@Override
	public String toString()
	{
		return namespace.isEmpty() ? name : namespace + ":" + name;
	}
}
