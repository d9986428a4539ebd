/*
 * Carries the JID from the user-jid element that the server adds to a not-allowed invitation
 * error, and both reads and writes that element. The Provider takes the element's text as the JID.
 * toXML escapes the JID and wraps it in the element again.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * In the not-allowed error of an invitation, the JID of the user the phone number belongs to:
 * &lt;user-jid xmlns='urn:1and1:xmpp:sms'&gt;jid&lt;/user-jid&gt;.
 */
public class ErrorUserRegisteredExtension implements ExtensionElement {

    public static final String ELEMENT_NAME = "user-jid";
    public static final String NAME_SPACE = "urn:1and1:xmpp:sms";

    private final String jid;

    public ErrorUserRegisteredExtension(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Escaping keeps characters such as & and < in the JID from breaking the XML.
        xml.rightAngleBracket().escape(jid).closeElement(ELEMENT_NAME);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<ErrorUserRegisteredExtension> {
        @Override
        public ErrorUserRegisteredExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            // nextText reads the element's text and leaves the parser on the closing user-jid tag,
            // where Smack expects a provider to stop.
            return new ErrorUserRegisteredExtension(parser.nextText());
        }
    }
}
