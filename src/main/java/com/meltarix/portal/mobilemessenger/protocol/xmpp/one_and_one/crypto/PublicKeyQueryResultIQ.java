/*
 * Holds a key id and key text as an IQ of result type; the nested Provider builds instances from
 * incoming key elements.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Result of a {@link PublicKeyQueryIQ}. Only the id attribute and the text content of the key element are read.
 */
public class PublicKeyQueryResultIQ extends IQ {
    public static final String NAMESPACE = "urn:1and1:xmpp:publickey";
    public static final String ELEMENT_NAME = "key";

    private final String keyId;
    private final String key;

    /**
     * Protected, so outside this package and its subclasses instances come only from the nested
     * Provider.
     */
    protected PublicKeyQueryResultIQ(String keyId, String key) {
        super(ELEMENT_NAME, NAMESPACE);
        this.keyId = keyId;
        this.key = key;
        // Marked as a result regardless of the stanza it was parsed from.
        setType(Type.result);
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKey() {
        return key;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket()
                .emptyElement("not-parsed-yet");
        return xml;
    }


    @Override
    public String toString() {
        return getChildElementXML().toString();
    }

    public static class Provider extends IQProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            // The parser is on the key start tag. nextText reads the text content up to the
            // matching end tag and throws if the key contains child elements.
            String keyId = parser.getAttributeValue(null, "id");
            String key = parser.nextText();
            return new PublicKeyQueryResultIQ(keyId, key);
        }
    }
}
