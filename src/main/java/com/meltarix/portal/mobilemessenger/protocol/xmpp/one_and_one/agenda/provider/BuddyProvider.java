/*
 * Parses an IQ child element into a BuddyResult holding an optional version string and an optional
 * list of Buddy entries. parse walks the children of the query and sends version elements to
 * parseVersion and buddies elements to parseBuddyList, which calls parseBuddy for each buddy
 * element. Each helper starts with the parser on its element's start tag and returns with it on
 * that element's end tag, so the caller's next nextTag moves on to the following sibling. Any
 * unexpected element raises XmlPullParserException, which aborts the whole result.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.provider;

import com.meltarix.portal.mobilemessenger.protocol.Buddy;
import com.meltarix.portal.mobilemessenger.protocol.ContactType;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet.BuddyResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BuddyProvider extends IQProvider {
    /**
     * BUDDIES and VERSION are compared with the query's child names, and JID is the attribute read
     * from each buddy element.
     */
    public static final String BUDDIES = "buddies";
    public static final String VERSION = "version";
    public static final String JID = "jid";
    private static final boolean PRINT_ERROR_BUDDY_DATA = false;

    @Override
    public Element parse(XmlPullParser xmlPullParser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        // Both stay null when the matching child is absent, so BuddyResult can receive null for
        // either; if a child repeats, the later one wins.
        List<Buddy> buddies = null;
        String version = null;

        // The loop ends at the first end tag, which is expected to be the query's own. nextTag
        // throws on non-whitespace text, so stray content also fails here.
        while (xmlPullParser.nextTag() == XmlPullParser.START_TAG) {
            String name = xmlPullParser.getName();
            if (VERSION.equals(name)) {
                version = parseVersion(xmlPullParser);
            } else if (BUDDIES.equals(name)) {
                buddies = parseBuddyList(xmlPullParser);
            } else {
                // Unknown children are rejected rather than skipped, so adding a new child type
                // needs a new branch here.
                throw new XmlPullParserException("illegal information in query");
            }
        }

        return new BuddyResult(version, buddies);
    }

    private List<Buddy> parseBuddyList(XmlPullParser xmlPullParser)
            throws IOException, XmlPullParserException {
        // Stays empty when the buddies element has no children, so an empty element yields an
        // empty list, not null.
        ArrayList<Buddy> buddies = new ArrayList<Buddy>();
        int eventType = xmlPullParser.nextTag();
        while (eventType == XmlPullParser.START_TAG) {
            if (xmlPullParser.getName().equals(Buddy.ELEMENT)) {
                buddies.add(parseBuddy(xmlPullParser));
            } else {
                throw new XmlPullParserException("illegal information in buddy list");
            }
            eventType = xmlPullParser.nextTag();
        }

        // Confirms the loop stopped on an end tag; each buddy consumed its own end tag, so this
        // one closes buddies.
        if (eventType != XmlPullParser.END_TAG) {
            throw new XmlPullParserException("illegal information in buddy list");
        }

        return buddies;
    }

    private Buddy parseBuddy(XmlPullParser xmlPullParser)
            throws IOException, XmlPullParserException {

        // Null when the attribute is missing, and Buddy then receives a null jid.
        String jid = xmlPullParser.getAttributeValue(null, JID);
        String phone = null;
        String email = null;

        // Trace for <buddy jid="a"><phone>1</phone></buddy>: nextTag gives START phone, next gives
        // TEXT "1", nextTag gives END phone, then nextTag gives END buddy and the loop exits,
        // returning Buddy("a", "1", null). With no children, nextTag lands directly on the buddy
        // end tag.
        int eventType = xmlPullParser.nextTag();

        // Read (optional) buddy parameters
        while (eventType == XmlPullParser.START_TAG) {
            // Accepted child names come from ContactType descriptions, so changing those changes
            // which XML is accepted.
            if (ContactType.PHONE.getDescription().equals(xmlPullParser.getName())) {
                // next is used instead of nextTag because the content is text; any other event,
                // such as the end tag of an empty phone element, records an empty string.
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    phone = xmlPullParser.getText();
                } else {
                    // empty element, the parser already stands on its end tag
                    phone = "";
                    // continue skips the end-tag check below, because the end tag has already been
                    // consumed.
                    eventType = xmlPullParser.nextTag();
                    continue;
                }
            } else if (ContactType.EMAIL.getDescription().equals(xmlPullParser.getName())) {
                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                    email = xmlPullParser.getText();
                } else {
                    // empty element, the parser already stands on its end tag
                    email = "";
                    eventType = xmlPullParser.nextTag();
                    continue;
                }
            } else {
                String details = formatBuddyDetails(jid, phone, email);
                throw new XmlPullParserException("illegal information in buddy: " + details);
            }

            // end tags
            if (xmlPullParser.nextTag() != XmlPullParser.END_TAG) {
                final String details = formatBuddyDetails(jid, phone, email);
                throw new XmlPullParserException("illegal information in buddy: " + details);
            }

            // Moves to the next optional child or to the buddy end tag.
            eventType = xmlPullParser.nextTag(); // try to read next start tag
        }

        // Is no start tag, thus it must be the buddy end tag
        if (eventType != XmlPullParser.END_TAG) {
            String details = formatBuddyDetails(jid, phone, email);
            throw new XmlPullParserException("illegal information in buddy: " + details);
        }

        return new Buddy(jid, phone, email);
    }

    private String formatBuddyDetails(String jid, String phone, String email) {
        return "";
    }

    private String parseVersion(XmlPullParser xmlPullParser)
            throws IOException, XmlPullParserException {
        // An empty version element fails here, because next returns END_TAG instead of TEXT.
        if (xmlPullParser.next() != XmlPullParser.TEXT) {
            throw new XmlPullParserException("cannot find version");
        }

        String version = xmlPullParser.getText();

        // The text must be followed directly by the version end tag; a nested element throws.
        if (xmlPullParser.nextTag() != XmlPullParser.END_TAG) {
            throw new XmlPullParserException("illegal information in version tag");
        }
        return version;
    }
}
