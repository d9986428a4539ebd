/*
 * Represents a keyblock element that holds one encrypted key entry per receiver, converting
 * between a KeyblockTO and XML. toXML writes the block id, then for each KeyblockTO.Key a key
 * element with jid, senderKeyId and receiverKeyId attributes and ciphertext, iv and mac children.
 * The nested Provider reverses this: parse reads the id and hands each key start tag to parseKey,
 * which fills a new Key and returns with the parser on that key's end tag. Values stay strings on
 * both sides, with no Base64 decoding.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto;

import com.meltarix.portal.mobilemessenger.protocol.KeyblockTO;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KeyblockExtension implements ExtensionElement {

    public static final String ELEMENT_NAME = "keyblock";
    public static final String NAME_SPACE = "urn:1and1:xmpp:encrypted";

    private final KeyblockTO keyblock;

    public KeyblockExtension(KeyblockTO keyblock) {
        this.keyblock = keyblock;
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
        XmlStringBuilder xml = new XmlStringBuilder();

        xml
                .halfOpenElement(ELEMENT_NAME)
                .xmlnsAttribute(NAME_SPACE)
                .attribute("id", keyblock.id)
                .rightAngleBracket();
        // Keys are written in stored order; an empty keys collection yields an element with only
        // the id attribute.
        for (KeyblockTO.Key key : keyblock.keys) {
            xml
                    .halfOpenElement("key")
                    .attribute("jid", key.receiverJid)
                    .attribute("senderKeyId", key.senderKeyId)
                    .attribute("receiverKeyId", key.receiverKeyId)
                    .rightAngleBracket();

            xml.element("ciphertext", key.ciphertext);
            xml.element("iv", key.iv);
            xml.element("mac", key.mac);

            xml.closeElement("key");
        }
        xml.closeElement(ELEMENT_NAME);

        return xml.toString();
    }

    public KeyblockTO getKeyblock() {
        return keyblock;
    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    public static class Provider extends ExtensionElementProvider<KeyblockExtension> {
        @Override
        public KeyblockExtension parse(XmlPullParser parser, int initialDepth)
                throws IOException, XmlPullParserException, SmackException {

            // The parser is on the keyblock start tag; a missing id attribute gives a null id.
            String keyblockId = parser.getAttributeValue(null, "id");

            KeyblockTO keyblock = new KeyblockTO(keyblockId);

            // Reads children until the end tag named keyblock; anything other than a key start tag
            // is passed over.
            int eventType = parser.nextTag();

            // Read the keys until the closing keyblock tag
            while (eventType != XmlPullParser.END_TAG || !ELEMENT_NAME.equals(parser.getName())) {
                if (eventType == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    // parseKey consumes everything through the key's end tag, so the nextTag below
                    // reaches the next sibling and not that key's contents.
                    keyblock.addKey(parseKey(parser));
                }
                eventType = parser.nextTag(); // try to read next start tag
            }

            return new KeyblockExtension(keyblock);
        }

        private KeyblockTO.Key parseKey(XmlPullParser parser) throws IOException, XmlPullParserException {
            KeyblockTO.Key result = new KeyblockTO.Key();
            // Each missing attribute gives null for its field.
            result.receiverJid = parser.getAttributeValue(null, "jid");
            result.senderKeyId = parser.getAttributeValue(null, "senderKeyId");
            result.receiverKeyId = parser.getAttributeValue(null, "receiverKeyId");

            int eventType = parser.nextTag();
            // Stops on the end tag named key. nextText leaves the parser on each child's end tag,
            // which this loop passes over.
            while (eventType != XmlPullParser.END_TAG || !"key".equals(parser.getName())) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("ciphertext".equals(name)) {
                        result.ciphertext = parser.nextText();
                    } else if ("mac".equals(name)) {
                        result.mac = parser.nextText();
                    } else if ("iv".equals(name)) {
                        result.iv = parser.nextText();
                    }
                }
                eventType = parser.nextTag(); // try to read next start tag
            }
            return result;
        }
    }
}
