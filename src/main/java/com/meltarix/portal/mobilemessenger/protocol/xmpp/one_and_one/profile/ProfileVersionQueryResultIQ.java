/*
 * Holds the server's answer to a profile sync request as a list of juids, each with an optional
 * version, and parses it from the stream. The nested Provider collects one JuidWithVersionTO per
 * juid element in document order and passes the list to the protected constructor, which copies
 * it. The getter copies again, so callers never share the stored list. Serializing this result
 * emits only an empty no-xml-builder child.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile;

import com.meltarix.portal.mobilemessenger.protocol.JuidWithVersionTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileVersionQueryResultIQ extends IQ {
    protected static final Logger LOG = Logger.getLogger("ProfileQueryResultIQ");

    public static final String ELEMENT_NAME = "query";
    public static final String NAMESPACE = "urn:1and1:xmpp:profile#sync";

    protected ProfileVersionQueryResultIQ(final List<JuidWithVersionTO> juidWithVersionList) {
        super(ELEMENT_NAME, NAMESPACE);
        setType(IQ.Type.result);
        this.juidWithVersionList = new ArrayList<JuidWithVersionTO>(juidWithVersionList);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.emptyElement("no-xml-builder");
        return xml;
    }

    private final List<JuidWithVersionTO> juidWithVersionList;

    @Nullable
    public List<JuidWithVersionTO> getJuidWithVersionList() {
        return new ArrayList<JuidWithVersionTO>(juidWithVersionList);
    }

    @Override
    public String toString() {
        return "Result IQ for " + juidWithVersionList;
    }

    public static class Provider extends IQProvider {
        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            List<JuidWithVersionTO> juidWithVersionList = new ArrayList<JuidWithVersionTO>();
            int eventType;
            while (true) {
                // Stops at the closing query tag; only juid start tags are used, and any other
                // child is passed over.
                eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG && ELEMENT_NAME.equals(parser.getName())) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("juid".equals(name)) {
                        // The version attribute has to be read before nextText, which moves the
                        // parser off the start tag where attributes are available.
                        final String version = parser.getAttributeValue(null, "version");
                        JuidWithVersionTO juidWithVersionTO = new JuidWithVersionTO(parser.nextText());
                        if (version != null) {
                            // A version such as "7" is stored as 7, while a malformed one like
                            // "7a" is logged and the entry is kept without a version, unlike the
                            // single-profile result, which drops everything.
                            try {
                                long versionLong = Long.parseLong(version);
                                juidWithVersionTO.setVersion(versionLong);
                            } catch (final NumberFormatException nfe) {
                                LOG.log(Level.WARNING, "Could not parse version", nfe);
                            }
                        }
                        juidWithVersionList.add(juidWithVersionTO);
                    }
                }
            }
            return new ProfileVersionQueryResultIQ(juidWithVersionList);
        }
    }

}
