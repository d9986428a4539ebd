/*
 * Represents a text element that carries a keyblock reference and an EncryptionResult, and
 * converts it in both directions. toXML writes the keyblock attribute followed by ciphertext, iv
 * and mac children, taken from the result's Base64 getters. The nested Provider reads the same
 * shape back, decodes each child from Base64 into bytes and builds a new EncryptionResult. Both
 * directions use the same element names, so a change on one side must be mirrored on the other.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EncryptedTextExtension implements ExtensionElement {

    public static final String ELEMENT_NAME = "text";
    public static final String NAME_SPACE = "urn:1and1:xmpp:encrypted";

    private final EncryptionResult encryptedText;
    private final String keyblock;

    public EncryptedTextExtension(String keyblock, EncryptionResult encryptionResult) {
        this.keyblock = keyblock;
        this.encryptedText = encryptionResult;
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
                .attribute("keyblock", keyblock)
                .rightAngleBracket();
        // Children are written in the order ciphertext, iv, mac, but the Provider accepts them in
        // any order.
        xml.element("ciphertext", encryptedText.getEncryptedDataBase64());
        xml.element("iv", encryptedText.getIvBase64());
        xml.element("mac", encryptedText.getHmacBase64());
        xml.closeElement(ELEMENT_NAME);

        return xml.toString();
    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    public String getKeyblock() {
        return keyblock;
    }

    public EncryptionResult getEncryptedText() {
        return encryptedText;
    }

    public static class Provider extends ExtensionElementProvider<EncryptedTextExtension> {
        @Override
        public EncryptedTextExtension parse(XmlPullParser parser, int initialDepth)
                throws IOException, XmlPullParserException, SmackException {

            // The parser is on the text start tag; keyblock is null if the attribute is missing.
            String keyblock = parser.getAttributeValue(null, "keyblock");
            // A child that never appears leaves its array null in the resulting EncryptionResult.
            byte[] ciphertext = null;
            byte[] mac = null;
            byte[] iv = null;

            int eventType = parser.nextTag();

            // Read the encrypted text parameters until the closing text tag
            while (eventType != XmlPullParser.END_TAG || !ELEMENT_NAME.equals(parser.getName())) {
                // The loop exits only on an end tag named text; other end tags, including those of
                // unrecognized empty children, are passed over. nextText leaves the parser on the
                // child's end tag, so the following nextTag moves to the next sibling.
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("ciphertext".equals(name)) {
                        ciphertext = StringUtils.decodeBase64(parser.nextText());
                    } else if ("mac".equals(name)) {
                        mac = StringUtils.decodeBase64(parser.nextText());
                    } else if ("iv".equals(name)) {
                        iv = StringUtils.decodeBase64(parser.nextText());
                    }
                }
                eventType = parser.nextTag(); // try to read next start tag
            }

            // Arguments go in the order iv, ciphertext, mac, which differs from the element order
            // in toXML; the fourth argument is passed as null.
            EncryptionResult encryptionResult = new EncryptionResult(iv, ciphertext, mac, null);

            return new EncryptedTextExtension(keyblock, encryptionResult);
        }
    }
}
