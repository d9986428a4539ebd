/*
 * Turns a Serializable model into an HTTP request body. writeContent registers the root's
 * qualified name with SerializableObjectBuilder and runs the xmlobjects serializer over the output
 * stream. The builder asks each object's own Serializer for its attributes and children. Nested
 * Serializables get their own descriptors, so the whole tree is written recursively through the
 * same builder.
 */
package com.meltarix.davsync.davclient.http.requestentities;

import com.meltarix.davsync.davclient.xml.AttributeWriter;
import com.meltarix.davsync.davclient.xml.ChildWriter;
import com.meltarix.davsync.davclient.xml.Serializable;
import com.meltarix.davsync.davclient.xml.Serializer;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.httpclient.HttpRequestEntity;
import org.dmfs.httpclient.types.MediaType;
import org.dmfs.httpclient.types.StructuredMediaType;
import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.XmlContext;
import org.dmfs.xmlobjects.builder.AbstractObjectBuilder;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;
import org.dmfs.xmlobjects.serializer.XmlObjectSerializer;

/**
 * An {@link HttpRequestEntity} which writes its content as a serialized XML document.
 */
public final class XmlRequestEntity implements HttpRequestEntity {

    /**
     * Declares UTF-8, the same charset that writeContent passes to the serializer, so the declared
     * type matches the bytes written.
     */
    private static final MediaType APPLICATION_XML = new StructuredMediaType("application", "xml", "UTF-8");

    /**
     * Root of the document; its qualified name becomes the root element name.
     */
    private final Serializable<?> xml;


    public XmlRequestEntity(Serializable<?> xml) {
        this.xml = xml;
    }

    @Override
    public MediaType contentType() {
        return APPLICATION_XML;
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        // A new serializer and XmlContext are built on every call, so the entity holds no state
        // between writes.
        final XmlObjectSerializer serializer = new XmlObjectSerializer();
        try {
            final XmlContext xmlContext = new XmlContext();
            // Binds the root's qualified name to SerializableObjectBuilder, which is what lets the
            // serializer write a Serializable at all.
            final ElementDescriptor<Serializable<?>> descriptor = ElementDescriptor.register(xml.qualifiedName(),
                    new SerializableObjectBuilder(), xmlContext);
            SerializerContext context = new SerializerContext(xmlContext);
            serializer.setOutput(context, out, APPLICATION_XML.charset("UTF-8"));
            serializer.serialize(context, descriptor, xml);
        }
        catch (SerializerException e) {
            // SerializerException is wrapped so that callers of HttpRequestEntity only have to
            // deal with IOException.
            throw new IOException("Can't serialize XML entity", e);
        }
    }

    /**
     * An object builder that writes {@link Serializable}s.
     */
    private static final class SerializableObjectBuilder extends AbstractObjectBuilder<Serializable<?>> {

        /**
         * Attributes come entirely from the object's own Serializer; the descriptor and the
         * library attribute writer are not used here.
         */
        @Override
        public void writeAttributes(final ElementDescriptor<Serializable<?>> descriptor, final Serializable<?> object,
                final XmlObjectSerializer.IXmlAttributeWriter attributeWriter, final SerializerContext context)
                throws SerializerException, IOException {
            final Serializer<?> serializer = object.serializer();
            serializer.serializeAttributes(new AttributeWriter() {
            }, context);
        }

        @Override
        public void writeChildren(final ElementDescriptor<Serializable<?>> descriptor, final Serializable<?> object,
                final XmlObjectSerializer.IXmlChildWriter childWriter, final SerializerContext context) throws SerializerException, IOException {
            // Adapts the library child writer to the model's ChildWriter, so a Serializer can emit
            // nested models, typed elements or text in any order it likes.
            object.serializer().serializeChildren(new ChildWriter() {

            	@Override
                public <T> void write(Serializable<T> serializable, SerializerContext context) throws IOException, SerializerException {
            		// A Serializable child is registered under its own qualified name in a new
            		// XmlContext, as writeContent does for the root, which sends it back through
            		// this builder recursively.
            		final XmlContext xmlContext = new XmlContext();
            		final ElementDescriptor<Serializable<?>> descriptor = ElementDescriptor.register(serializable.qualifiedName(),
                            new SerializableObjectBuilder(), xmlContext);
            		childWriter.writeChild(descriptor, serializable, context);
            	}
            	
                @Override
                public <T> void write(final ElementDescriptor<T> descriptor, final T object, final SerializerContext context)
                        throws IOException, SerializerException {
                    // Children that already have a descriptor are passed straight to the library
                    // writer.
                    childWriter.writeChild(descriptor, object, context);
                }

                @Override
                public void write(final String text, final SerializerContext context) throws IOException, SerializerException {
                    // Text content goes straight to the library writer.
                    childWriter.writeText(text, context);
                }
            }, context);
        }
    }

}
