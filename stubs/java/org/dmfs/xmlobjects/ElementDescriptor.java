// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;

/**
 * Describes an XML element: its name and the builder that turns it into an object of type T (and back).
 */
public final class ElementDescriptor<T>
{
	public static final XmlContext DEFAULT_CONTEXT = new XmlContext();

	public final QualifiedName qualifiedName;
	public final AbstractObjectBuilder<T> builder;

	/**
	 * Descriptors registered to apply only inside this element.
	 */
	private final Map<QualifiedName, ElementDescriptor<?>> children = new HashMap<>();

	private ElementDescriptor(QualifiedName qualifiedName, AbstractObjectBuilder<T> builder)
	{
		this.qualifiedName = qualifiedName;
		this.builder = builder;
	}

	public static <T> ElementDescriptor<T> register(QualifiedName qualifiedName, AbstractObjectBuilder<T> builder)
	{
		return register(qualifiedName, builder, DEFAULT_CONTEXT);
	}

	public static <T> ElementDescriptor<T> register(QualifiedName qualifiedName, AbstractObjectBuilder<T> builder, XmlContext context)
	{
		ElementDescriptor<T> descriptor = new ElementDescriptor<>(qualifiedName, builder);
		context.put(descriptor);
		return descriptor;
	}

	/**
	 * Registers a descriptor that applies only to elements inside one of the given parents.
	 */
	public static <T> ElementDescriptor<T> registerWithParents(QualifiedName qualifiedName, AbstractObjectBuilder<T> builder,
		ElementDescriptor<?>... parents)
	{
		ElementDescriptor<T> descriptor = new ElementDescriptor<>(qualifiedName, builder);
		for (ElementDescriptor<?> parent : parents)
		{
			synchronized (parent.children)
			{
				parent.children.put(qualifiedName, descriptor);
			}
		}
		return descriptor;
	}

	/**
	 * The descriptor of a child element: one registered with this parent, else one of the context, else a default one.
	 */
	public ElementDescriptor<?> childDescriptor(QualifiedName qualifiedName, XmlContext context)
	{
		ElementDescriptor<?> result;
		synchronized (children)
		{
			result = children.get(qualifiedName);
		}
		return result != null ? result : get(qualifiedName, context);
	}

	/**
	 * The descriptor registered for the name in the context, else in the default context, else null.
	 */
	public static ElementDescriptor<?> get(QualifiedName qualifiedName, XmlContext context)
	{
		ElementDescriptor<?> result = context == null ? null : context.get(qualifiedName);
		return result != null ? result : DEFAULT_CONTEXT.get(qualifiedName);
	}
}
