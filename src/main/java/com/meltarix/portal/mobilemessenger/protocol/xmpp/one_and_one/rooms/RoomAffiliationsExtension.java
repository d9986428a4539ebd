/*
 * Represents and parses a list of room affiliations carried as an x element in the muc light
 * namespace, with one item per member giving its affiliation and JID. The constructor copies the
 * given list and the getter returns a read-only view, so the contents are fixed once the extension
 * is built. toXML and the nested Provider use the same element and attribute names, so a list
 * written by one reads back through the other in the same order.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.rooms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomAffiliationsExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "mongooseim:muc:light";

    public static final String ELEMENT_ITEM = "item";
    public static final String ATTR_JID = "jid";
    public static final String ATTR_AFFILIATION = "affiliation";

    private final List<MUCItem> affiliates;

    public RoomAffiliationsExtension(List<MUCItem> affiliates) {
        this.affiliates = new ArrayList<>(affiliates);
    }

    public List<MUCItem> getAffiliates() {
        return Collections.unmodifiableList(affiliates);
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        // Writes x with one empty item child per affiliate, each carrying the affiliation and jid
        // attributes. For example, a single owner becomes x containing one self-closing item with
        // affiliation "owner". An empty list gives an x element with no items.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        for (MUCItem affiliate : affiliates) {
            xml.halfOpenElement(ELEMENT_ITEM);
            xml.attribute(ATTR_AFFILIATION, affiliate.getAffiliation().toString());
            xml.attribute(ATTR_JID, affiliate.getJid());
            xml.closeEmptyElement();
        }
        xml.closeElement(this);
        return xml.toString();
    }

    public static class Provider extends ExtensionElementProvider<RoomAffiliationsExtension> {

        @Override
        public RoomAffiliationsExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            // Walks events from the current start tag until an end tag named x. An item's
            // attributes are captured at its start tag, and the item is added only at its end tag.
            // The pull parser reports that end tag for a self-closing item too, so each item is
            // added once.
            List<MUCItem> affiliates = new ArrayList<>();
            // Declared outside the loop so the values read at an item's start tag are still
            // present when its end tag arrives on a later iteration.
            MUCAffiliation affiliation = null;
            String jid = null;
            int eventType = parser.getEventType();
            String elementName = parser.getName();
            while (!isEndOfExtension(eventType, elementName)) {
                if (isStartOfItem(eventType, elementName)) {
                    affiliation = MUCAffiliation.fromString(parser.getAttributeValue(null, ATTR_AFFILIATION));
                    jid = parser.getAttributeValue(null, ATTR_JID);
                } else if (isEndOfItem(eventType, elementName)) {
                    affiliates.add(new MUCItem(affiliation, jid));
                }

                eventType = parser.next();
                elementName = parser.getName();
            }

            return new RoomAffiliationsExtension(affiliates);
        }

        private boolean isEndOfExtension(int eventType, String elementName) {
            return eventType == XmlPullParser.END_TAG && ELEMENT.equals(elementName);
        }

        private boolean isStartOfItem(int evenType, String elementName) {
            return evenType == XmlPullParser.START_TAG && ELEMENT_ITEM.equals(elementName);
        }

        private boolean isEndOfItem(int eventType, String elementName) {
            return eventType == XmlPullParser.END_TAG && ELEMENT_ITEM.equals(elementName);
        }

    }
}
