/*
 * Builds an IQ whose query child carries a generated queryid attribute and the jid in a juid
 * element, plus an id element when a public key id is set. The jid and key id are set through
 * setters before the stanza is serialized.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;

public class PublicKeyQueryIQ extends IQ {
    public static final String NAMESPACE = "urn:1and1:xmpp:publickey";
    public static final String ELEMENT_NAME = "query";

    /** Sent as the queryid attribute of the query element. */
    @Deprecated
    private final String queryId;

    private String jid;
    private String publicKeyId;

    public PublicKeyQueryIQ() {
        super(ELEMENT_NAME, NAMESPACE);
        // A new id is generated for each instance and stays fixed for its lifetime, so repeated
        // serialization sends the same queryid.
        queryId = StanzaIdUtil.newStanzaId();
    }

    public String getQueryId() {
        return queryId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPublicKeyId() {
        return publicKeyId;
    }

    public void setPublicKeyId(String publicKeyId) {
        this.publicKeyId = publicKeyId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.attribute("queryid", queryId).rightAngleBracket();
        xml.element("juid", jid);
        // The id element is left out entirely when no key id was set.
        if (publicKeyId != null) {
            xml.element("id", publicKeyId);
        }
        return xml;
    }

    @Override
    public String toString() {
        // Gives only the child element XML, not the full stanza.
        return getChildElementXML().toString();
    }
}
