/*
 * Registers the element descriptors through which the xmlobjects pull parser and serializer map
 * WebDAV multistatus XML to model objects. Most anonymous builders here either override update
 * with the element text and wrap it in a Property, or override get to create an empty value and
 * the child form of update to fold each parsed child into it. Descriptors registered with parents
 * are tied to an enclosing element, which lets two sync-token descriptors share one qualified
 * name. Property names come from DavProperties, so parsed properties carry the same PropertyType
 * callers look them up by.
 */
package com.meltarix.davsync.davclient;

import com.meltarix.davsync.davclient.model.builder.PropStatBuilder;
import com.meltarix.davsync.davclient.model.builder.ResourceTypeBuilder;
import com.meltarix.davsync.davclient.model.builder.ResponseBuilder;
import com.meltarix.davsync.davclient.model.builder.ValuePropBuilder;
import com.meltarix.davsync.davclient.model.webdav.BasicProperty;
import com.meltarix.davsync.davclient.model.webdav.Multistatus;
import com.meltarix.davsync.davclient.model.webdav.PropStat;
import com.meltarix.davsync.davclient.model.webdav.Property;
import com.meltarix.davsync.davclient.model.webdav.ResourceType;
import com.meltarix.davsync.davclient.model.webdav.Response;
import com.meltarix.davsync.davclient.model.webdav.SyncLevel;
import com.meltarix.davsync.davclient.model.webdav.ValueProp;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.httpclient.HttpStatus;
import org.dmfs.httpclient.status.StatusLineHttpStatus;
import org.dmfs.httpclient.types.MediaType;
import org.dmfs.httpclient.types.StringMediaType;
import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;
import org.dmfs.xmlobjects.builder.StringObjectBuilder;
import org.dmfs.xmlobjects.builder.UriObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlObjectPullParserException;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;
import org.dmfs.xmlobjects.serializer.XmlObjectSerializer;

/**
 * This class provides XML descriptors for webdav resources.
 *
 */
public final class WebDav
{
	public static final ElementDescriptor<Property<VCard>> ADDRESS_DATA = ElementDescriptor.register(DavProperties.ADDRESS_DATA.qualifiedName(),
			new AbstractObjectBuilder<Property<VCard>>()
			{
				@Override
				public Property<VCard> update(ElementDescriptor<Property<VCard>> descriptor, Property<VCard> object, String text,
						ParserContext context) throws XmlObjectPullParserException
				{
					// Only the first vCard found in the text is kept; any further cards in the
					// same element are dropped.
					return new BasicProperty<>(DavProperties.ADDRESS_DATA, Ezvcard.parse(text).first());
				}
			});

	public static final ElementDescriptor<Property<String>> GETETAG = ElementDescriptor.register(DavProperties.GETETAG.qualifiedName(),
			new AbstractObjectBuilder<Property<String>>()
			{
				@Override
				public Property<String> update(ElementDescriptor<Property<String>> descriptor, Property<String> object, String text,
						ParserContext context) throws XmlObjectPullParserException
				{
					// Each text update builds a fresh property from the text alone and discards
					// the incoming object, so only the latest text passed in survives.
					return new BasicProperty<String>(DavProperties.GETETAG, text);
				}
			});

	public static final ElementDescriptor<Property<String>> DISPLAYNAME = ElementDescriptor.register(DavProperties.DISPLAY_NAME.qualifiedName(),
			new AbstractObjectBuilder<Property<String>>()
			{
				@Override
				public Property<String> update(ElementDescriptor<Property<String>> descriptor, Property<String> object, String text,
						ParserContext context) throws XmlObjectPullParserException
				{
					return new BasicProperty<String>(DavProperties.DISPLAY_NAME, text);
				}
			});

	public static final ElementDescriptor<Property<MediaType>> CONTENT_TYPE = ElementDescriptor.register(DavProperties.CONTENT_TYPE.qualifiedName(),
			new AbstractObjectBuilder<Property<MediaType>>()
			{
				@Override
				public Property<MediaType> update(ElementDescriptor<Property<MediaType>> descriptor, Property<MediaType> object,
						String text, ParserContext context) throws XmlObjectPullParserException
				{
					// The raw text, such as text/vcard, is wrapped unvalidated in a
					// StringMediaType.
					return new BasicProperty<MediaType>(DavProperties.CONTENT_TYPE, new StringMediaType(text));
				}

				@Override
				public Property<MediaType> finish(ElementDescriptor<Property<MediaType>> descriptor, Property<MediaType> object,
						ParserContext context) throws XmlObjectPullParserException
				{
					// When no text has produced a property, object is still null here, so a
					// missing content type fails the whole parse instead of yielding a null value.
					if (object == null)
					{
						throw new XmlObjectPullParserException("No media type received.");
					}
					return object;
				}
			});

	public static final ElementDescriptor<Property<String>> GETCTAG = ElementDescriptor.register(DavProperties.GETCTAG.qualifiedName(),
			new AbstractObjectBuilder<Property<String>>()
			{
				@Override
				public Property<String> update(ElementDescriptor<Property<String>> descriptor, Property<String> object, String text,
						ParserContext context) throws XmlObjectPullParserException
				{
					return new BasicProperty<String>(DavProperties.GETCTAG, text);
				}
			});

	/**
	 * The sync token as it appears inside a prop, wrapped in a Property; the bare token directly
	 * under multistatus is handled by SYNC_TOKEN below under the same qualified name.
	 */
	public static final ElementDescriptor<Property<String>> SYNC_TOKEN_PROPERTY = ElementDescriptor.register(DavProperties.SYNC_TOKEN.qualifiedName(),
			new AbstractObjectBuilder<Property<String>>()
			{
				@Override
				public Property<String> update(ElementDescriptor<Property<String>> descriptor, Property<String> object, String text,
						ParserContext context) throws XmlObjectPullParserException
				{
					return new BasicProperty<>(DavProperties.SYNC_TOKEN, text);
				}
			});

	/**
	 * ADDRESSBOOK_HOME_SET compares child descriptors against this exact instance, so href
	 * elements must resolve to this descriptor to be collected.
	 */
	public static final ElementDescriptor<URI> HREF = ElementDescriptor.register(QualifiedName.get("DAV:", "href"), UriObjectBuilder.INSTANCE);

	public static final ElementDescriptor<PropStat> PROPSTAT = ElementDescriptor.register(QualifiedName.get("DAV:", "propstat"), new PropStatBuilder());

	public static final ElementDescriptor<ValueProp> PROP = ElementDescriptor.register(QualifiedName.get("DAV:", "prop"), new ValuePropBuilder());

	public static final ElementDescriptor<HttpStatus> STATUS = ElementDescriptor.register(QualifiedName.get("DAV:", "status"),
			new AbstractObjectBuilder<HttpStatus>()
			{
				@Override
				public HttpStatus update(ElementDescriptor<HttpStatus> descriptor, HttpStatus object, String text, ParserContext context)
						throws XmlObjectPullParserException
				{
					// The status text, for example HTTP/1.1 404 Not Found, is handed whole to
					// StatusLineHttpStatus to extract the code.
					return new StatusLineHttpStatus(text);
				}

				@Override
				public HttpStatus finish(ElementDescriptor<HttpStatus> descriptor, HttpStatus object, ParserContext context)
						throws XmlObjectPullParserException
				{
					// A status element with no text fails the parse, so every propstat that
					// reaches its builder carries a status.
					if (object == null)
					{
						throw new XmlObjectPullParserException("No status line received.");
					}
					return object;
				}
			});

	public static final ElementDescriptor<SyncLevel> SYNC_LEVEL = ElementDescriptor.register(QualifiedName.get("DAV:", "sync-level"),
			new AbstractObjectBuilder<SyncLevel>()
			{
				@Override
				public SyncLevel update(ElementDescriptor<SyncLevel> descriptor, SyncLevel object, String text, ParserContext context)
						throws XmlObjectPullParserException
				{
					throw new RuntimeException("parsing sync-level is not supported yet.");
				}

				@Override
				public void writeChildren(ElementDescriptor<SyncLevel> descriptor, SyncLevel object,
						XmlObjectSerializer.IXmlChildWriter childWriter, SerializerContext context) throws SerializerException, IOException
				{
					// The element content is whatever SyncLevel.toString() returns, so that method
					// decides the value sent to the server.
					childWriter.writeText(object.toString(), context);
				}
			});

	/**
	 * Assembling hrefs, propstats and status into a Response is left to ResponseBuilder.
	 */
	public static final ElementDescriptor<Response> RESPONSE = ElementDescriptor.register(QualifiedName.get("DAV:", "response"), new ResponseBuilder());

	/**
	 * No method is overridden, so the AbstractObjectBuilder defaults apply. It must stay above
	 * SYNC_TOKEN: static fields initialize in textual order, and a later declaration would hand
	 * null to registerWithParents as the parent.
	 */
	public static final ElementDescriptor<Multistatus> MULTISTATUS = ElementDescriptor.register(QualifiedName.get("DAV:", "multistatus"),
			new AbstractObjectBuilder<Multistatus>()
			{
			});

	/**
	 * Same qualified name as SYNC_TOKEN_PROPERTY but tied to MULTISTATUS as parent; here the token
	 * is a plain String, not a Property.
	 */
	public static final ElementDescriptor<String> SYNC_TOKEN = ElementDescriptor.registerWithParents(DavProperties.SYNC_TOKEN.qualifiedName(),
			StringObjectBuilder.INSTANCE, MULTISTATUS);

	/**
	 * Declared after PROP and before the resource-type markers that name it as their parent, for
	 * the same static initialization order reason as MULTISTATUS.
	 */
	public static final ElementDescriptor<Property<Set<ResourceType>>> RESOURCE_TYPE = ElementDescriptor.registerWithParents(
			DavProperties.RESOURCE_TYPE.qualifiedName(), new AbstractObjectBuilder<Property<Set<ResourceType>>>()
			{
				@Override
				public Property<Set<ResourceType>> get(ElementDescriptor<Property<Set<ResourceType>>> descriptor,
						Property<Set<ResourceType>> recycle, ParserContext context) throws XmlObjectPullParserException
				{
					// Each element gets a new property with its own empty set, ignoring recycle.
					// An empty resourcetype element therefore yields an empty set rather than
					// null.
					return new BasicProperty<Set<ResourceType>>(DavProperties.RESOURCE_TYPE, new HashSet<ResourceType>(8));
				}

				@Override
				public <V> Property<Set<ResourceType>> update(ElementDescriptor<Property<Set<ResourceType>>> descriptor,
						Property<Set<ResourceType>> object, ElementDescriptor<V> childDescriptor, V child, ParserContext context)
						throws XmlObjectPullParserException
				{
					// Children that are not ResourceType are skipped. Example: collection plus
					// addressbook children produce a set of two entries, and a repeated marker
					// collapses into one.
					if (child instanceof ResourceType)
					{
						// This mutates the HashSet created in get, so the same property object is
						// returned unchanged.
						object.value().add((ResourceType) child);
					}
					return object;
				}

			}, PROP);

	public static final ElementDescriptor<Property<URI>> CURRENT_USER_PRINCIPAL = ElementDescriptor.registerWithParents(
			DavProperties.CURRENT_USER_PRINCIPAL.qualifiedName(), new AbstractObjectBuilder<Property<URI>>()
			{
				@Override
				public <V> Property<URI> update(ElementDescriptor<Property<URI>> descriptor, Property<URI> object,
						ElementDescriptor<V> childDescriptor, V child, ParserContext context) throws XmlObjectPullParserException
				{
					// Each href child replaces the value, so with several hrefs only the last one
					// is kept.
					if (child instanceof URI)
					{
						return new BasicProperty<>(DavProperties.CURRENT_USER_PRINCIPAL, (URI) child);
					}
					else
					{
						// Any child other than an href-built URI aborts parsing of the whole
						// response.
						throw new XmlObjectPullParserException(String.format("Illegal child element type %s for a current-user-principal property",
								childDescriptor.qualifiedName.toString()));
					}
				}
			}, PROP);

	public static final ElementDescriptor<Property<Set<URI>>> ADDRESSBOOK_HOME_SET = ElementDescriptor.registerWithParents(
			DavProperties.ADDRESSBOOK_HOME_SET.qualifiedName(), new AbstractObjectBuilder<Property<Set<URI>>>()
			{
				@Override
				public Property<Set<URI>> get(ElementDescriptor<Property<Set<URI>>> descriptor, Property<Set<URI>> recycle,
						ParserContext context) throws XmlObjectPullParserException
				{
					// A fresh empty set per element, so home sets from different responses never
					// share entries.
					return new BasicProperty<Set<URI>>(DavProperties.ADDRESSBOOK_HOME_SET, new HashSet<URI>());
				}

				@Override
				public <V> Property<Set<URI>> update(ElementDescriptor<Property<Set<URI>>> descriptor, Property<Set<URI>> property,
						ElementDescriptor<V> childDescriptor, V child, ParserContext context) throws XmlObjectPullParserException
				{
					// Only children parsed by the HREF descriptor are added; other children are
					// ignored. Two distinct hrefs give a set of two, and a repeated href collapses
					// into one entry.
					if (childDescriptor == HREF)
					{
						Set<URI> value = property.value();
						value.add((URI) child);
						// The new property wraps the same set that was just mutated; only the
						// Property wrapper is replaced.
						property = new BasicProperty<Set<URI>>(DavProperties.ADDRESSBOOK_HOME_SET, value);
					}
					return property;
				}
			}, PROP);

	/**
	 * Tied to RESOURCE_TYPE as parent, so collection, addressbook and calendar become ResourceType
	 * values only inside resourcetype. RESOURCE_TYPE's builder adds them to its set.
	 */
	public static final ElementDescriptor<ResourceType> COLLECTION = ElementDescriptor.registerWithParents(QualifiedName.get("DAV:", "collection"),
			ResourceTypeBuilder.INSTANCE, RESOURCE_TYPE);

	public static final ElementDescriptor<ResourceType> ADDRESSBOOK = ElementDescriptor.registerWithParents(
			QualifiedName.get("urn:ietf:params:xml:ns:carddav", "addressbook"), ResourceTypeBuilder.INSTANCE, RESOURCE_TYPE);

	public static final ElementDescriptor<ResourceType> CALENDAR = ElementDescriptor.registerWithParents(
			QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar"), ResourceTypeBuilder.INSTANCE, RESOURCE_TYPE);

}
