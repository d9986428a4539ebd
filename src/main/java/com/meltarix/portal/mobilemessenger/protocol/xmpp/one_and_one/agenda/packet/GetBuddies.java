package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for the buddy list version, and unless only the version is wanted, the buddies:
 * &lt;query xmlns='urn:1and1:xmpp:buddies'&gt;&lt;version/&gt;&lt;buddies/&gt;&lt;/query&gt;.
 * The answer is a BuddyResult.
 */
public class GetBuddies extends IQ {

    private final boolean onlyVersion;

    public GetBuddies(boolean onlyVersion) {
        super(BuddyResult.ELEMENT, BuddyResult.NAMESPACE);
        setType(Type.get);
        this.onlyVersion = onlyVersion;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.emptyElement("version");
        if (!onlyVersion) {
            xml.emptyElement("buddies");
        }
        return xml;
    }
}
