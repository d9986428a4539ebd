/*
 * Incoming-only IQ that holds the buddy list version and the buddies from the server's reply to a
 * buddies query, built by the provider that AgendaManager registers.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet;

import com.meltarix.portal.mobilemessenger.protocol.Buddy;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class BuddyResult extends IQ {
    public static final String NAMESPACE = "urn:1and1:xmpp:buddies";
    public static final String ELEMENT = "query";

    private String version;
    private List<Buddy> buddyList;

    public BuddyResult(String version, List<Buddy> buddyList) {
        super(ELEMENT, NAMESPACE);
        this.version = version;
        this.buddyList = buddyList;
    }

    public String getVersion() {
        return version;
    }

    public List<Buddy> getBuddyList() {
        return buddyList;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Any attempt to serialize this IQ, such as sending it or calling toXML, throws, so an
        // instance can only be read, never sent.
        throw new RuntimeException("[Buddy Result] this element can only be received and has no xml representation");
    }
}
