/*
 * Builds the request IQ that asks for one contact's profile. The constructor fixes the contact
 * from a JID, and optional setters add a known version and choose which profile parts to request.
 * When the IQ is sent, getIQChildElementBuilder turns that state into child XML. No IQ type is set
 * here.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

import org.jivesoftware.smack.packet.IQ;

public class ProfileQueryIQ extends IQ {
    public static final String ELEMENT_NAME = "query";
    public static final String NAMESPACE = "urn:1and1:xmpp:profile";

    /**
     * the local part of the entities XMPP JID
     */
    private final String jidLocalpart;

    /**
     * the version number
     */
    private Long version;

    /**
     * the requested profile parts
     */
    private boolean requestPhone;
    private boolean requestPicture;
    private boolean requestStatus;

    /**
     * Stores only the localpart that StringUtils.parseXmppLocalpart derives from the given JID,
     * and that value is sent as the juid element.
     */
    public ProfileQueryIQ(final String jid) {
        super(ELEMENT_NAME, NAMESPACE);
        jidLocalpart = StringUtils.parseXmppLocalpart(jid);
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setRequestPhone(boolean requestPhone) {
        this.requestPhone = requestPhone;
    }

    public void setRequestPicture(boolean requestPicture) {
        this.requestPicture = requestPicture;
    }

    public void setRequestStatus(boolean requestStatus) {
        this.requestStatus = requestStatus;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening query tag so children can follow; with version 5 and phone plus
        // status requested, the body is <juid>…</juid><vsn>5</vsn><keys><phone/><status/></keys>.
        xml.rightAngleBracket();

        xml.element("juid", jidLocalpart);
        // A null version, the state until setVersion is called, leaves vsn out entirely.
        if (version != null) {
            xml.element("vsn", version.toString());
        }

        // If none of the parameters are yet set, no <keys> will be included
        if (requestPhone || requestPicture || requestStatus) {
            xml.openElement("keys");

            if (requestPhone) {
                xml.emptyElement("phone");
            }

            if (requestPicture) {
                xml.emptyElement("picture");
            }

            if (requestStatus) {
                xml.emptyElement("status");
            }

            xml.closeElement("keys");
        }

        return xml;
    }

    @Override
    public String toString() {
        return getChildElementXML().toString();
    }

}
