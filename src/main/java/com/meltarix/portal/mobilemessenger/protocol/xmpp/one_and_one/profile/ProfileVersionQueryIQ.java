/*
 * Builds the sync request that lists contacts by juid, each optionally tagged with the profile
 * version the client already holds.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile;

import com.meltarix.portal.mobilemessenger.protocol.JuidWithVersionTO;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ProfileVersionQueryIQ extends IQ {
    public static final String ELEMENT_NAME = "query";
    public static final String NAMESPACE = "urn:1and1:xmpp:profile#sync";

    private final List<JuidWithVersionTO> juids;

    public ProfileVersionQueryIQ(final List<JuidWithVersionTO> juids) {
        super(ELEMENT_NAME, NAMESPACE);
        // Copies the list so later changes to the caller's list don't alter what is sent.
        this.juids = new ArrayList<JuidWithVersionTO>(juids);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        // Entry order is kept: ("a", null) gives <juid>a</juid> and ("b", 3) gives <juid
        // version="3">b</juid>, with the juid text escaped in both cases; an empty list sends an
        // empty query.
        for (JuidWithVersionTO juid : juids) {
            if (juid.getVersion() == null) {
                xml.element("juid", juid.getJuid());
            } else {
                xml.halfOpenElement("juid")
                        .attribute("version", juid.getVersion().toString());
                xml.rightAngleBracket().escape(juid.getJuid()).closeElement("juid");
            }
        }

        return xml;
    }

    @Override
    public String toString() {
        return getChildElementXML().toString();
    }

}
