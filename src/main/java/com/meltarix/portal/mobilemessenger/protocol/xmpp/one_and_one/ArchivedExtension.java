/*
 * Models an empty archived element in the jabber:client namespace that carries an archive id and a
 * by value on a stanza. Provider turns the incoming element's attributes into an instance. from()
 * fetches that instance back off a received stanza, and toXML() writes the same two attributes out
 * again.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Archived extension that contains the archive ID.
 */
public class ArchivedExtension implements ExtensionElement {
    public static final String ELEMENT_NAME = "archived";
    public static final String NAME_SPACE = "jabber:client";

    private final String id;
    private final String by;

    /**
     * Returns null when the stanza has no such extension, or when the extension was parsed into
     * some other class, which happens unless Provider is registered for this element name and
     * namespace.
     */
    public static ArchivedExtension from(Stanza message) {
        ExtensionElement extension = message.getExtension(ELEMENT_NAME, NAME_SPACE);
        return (extension instanceof ArchivedExtension) ? (ArchivedExtension) extension : null;
    }

    public ArchivedExtension(String id, String by) {
        this.id = id;
        this.by = by;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    @Override
    public CharSequence toXML() {
        // Writes a self-closing element such as <archived id='x' by='y'/>, with no xmlns
        // attribute.
        XmlStringBuilder builder = new XmlStringBuilder();
        builder.halfOpenElement(ELEMENT_NAME)
                .attribute("id", id)
                .attribute("by", by)
                .closeEmptyElement();
        return builder.toString();

    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    public String getId() {
        return id;
    }

    public String getBy() {
        return by;
    }

    public static class Provider extends ExtensionElementProvider<ArchivedExtension> {

        @Override
        public ArchivedExtension parse(XmlPullParser parser, int initialDepth)
                throws IOException, XmlPullParserException, SmackException {

            // Both attributes are read without a namespace from the element's start tag, and an
            // absent attribute yields null.
            final String id = parser.getAttributeValue(null, "id");
            final String by = parser.getAttributeValue(null, "by");

            return new ArchivedExtension(id, by);
        }
    }

}
