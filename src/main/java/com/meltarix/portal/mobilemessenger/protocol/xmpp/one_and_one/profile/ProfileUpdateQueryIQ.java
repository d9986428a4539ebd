/*
 * Builds the set IQ that sends profile changes, writing a child only for each field the
 * ProfileUpdateTO flags as needing an update, so unflagged fields are left out of the request.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile;

import com.meltarix.portal.mobilemessenger.protocol.ProfileUpdateTO;

import org.jivesoftware.smack.packet.IQ;

public class ProfileUpdateQueryIQ extends IQ {

    public static final String ELEMENT_NAME = "query";
    public static final String NAMESPACE = "urn:1and1:xmpp:profile";

    private final ProfileUpdateTO profileUpdateTO;

    public ProfileUpdateQueryIQ(ProfileUpdateTO profileUpdateTO) {
        super(ELEMENT_NAME, NAMESPACE);
        setType(Type.set);
        this.profileUpdateTO = profileUpdateTO;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        // A flagged picture whose encoded data is null is sent as an empty <picture/> element.
        if (profileUpdateTO.isPictureNeedUpdate()) {
            if (profileUpdateTO.getEncodedPicture() != null) {
                xml.element("picture", profileUpdateTO.getEncodedPicture());
            } else {
                xml.emptyElement("picture");
            }

        }

        // Unlike picture, a null status or nickname is sent as an element holding a single space;
        // with only status flagged and null, the body is just <status> </status>.
        if (profileUpdateTO.isStatusNeedUpdate()) {
            if (profileUpdateTO.getStatus() != null) {
                xml.element("status", profileUpdateTO.getStatus());
            } else {
                xml.element("status", " ");
            }
        }

        if (profileUpdateTO.isNicknameNeedUpdate()) {
            if (profileUpdateTO.getNickname() != null) {
                xml.element("nickname", profileUpdateTO.getNickname());
            } else {
                xml.element("nickname", " ");
            }
        }

        return xml;
    }

    @Override
    public String toString() {
        return getChildElementXML().toString();
    }

}
