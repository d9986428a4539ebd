package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the server to invite a phone number by SMS:
 * &lt;invite xmlns='urn:1and1:xmpp:sms'&gt;&lt;phone&gt;..&lt;/phone&gt;&lt;text&gt;..&lt;/text&gt;&lt;/invite&gt;.
 * The server answers bad-request for an invalid number, forbidden when the quota is used up and
 * not-allowed, with a user-jid element, when the number already belongs to a user.
 */
public class InviteIQ extends IQ {

    public static final String ELEMENT = "invite";
    public static final String NAMESPACE = "urn:1and1:xmpp:sms";

    private final String phoneNumber;
    private final String text;

    public InviteIQ(String phoneNumber, String text) {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
        this.phoneNumber = phoneNumber;
        this.text = text;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.element("phone", phoneNumber);
        xml.optElement("text", text);
        return xml;
    }
}
