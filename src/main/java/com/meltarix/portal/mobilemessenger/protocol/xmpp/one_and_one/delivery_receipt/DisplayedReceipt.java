/*
 * Models a "displayed" receipt as an XMPP extension element in the receipts namespace, carrying
 * the id of the message it refers to; toXML writes it as one empty element with xmlns and id
 * attributes, and the nested Provider reads the id back.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.delivery_receipt;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class DisplayedReceipt implements ExtensionElement{

    public static final String ELEMENT = "displayed";
    public static final String NAMESPACE = "urn:1and1:xmpp:receipts";
    private String id;

    public DisplayedReceipt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getElementName() {
        // Returns a literal equal to ELEMENT; the two must stay the same so the reported element
        // name matches the one toXML writes.
        return "displayed";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // attribute() escapes the id so it cannot break out of the element
        final XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).attribute("id", id).closeEmptyElement();
        return xml.toString();
    }

    public static class Provider extends EmbeddedExtensionProvider<DeliveryReceipt> {

        public Provider() {
            super();
        }

        @Override
        protected DeliveryReceipt createReturnExtension(String currentElement, String currentNamespace,
                                                        Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // Builds Smack's DeliveryReceipt from the id attribute alone, ignoring any nested
            // content; a missing id attribute gives a null id, since Map.get returns null for an
            // absent key.
            return new DeliveryReceipt(attributeMap.get("id"));
        }
    }
}
