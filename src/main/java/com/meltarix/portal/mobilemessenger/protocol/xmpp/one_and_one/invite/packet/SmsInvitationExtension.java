/*
 * Marks a message as an SMS invitation with an empty sms element and parses that element back. The
 * extension holds no data, so its presence on a message is the whole signal. toXML writes a fixed
 * string, and the Provider returns a fresh instance after skipping whatever the element contains.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Marks a message as an SMS invitation, whose text is the plain body:
 * &lt;sms xmlns='urn:1and1:xmpp:sms'/&gt;.
 */
public class SmsInvitationExtension implements ExtensionElement {

    public static final String ELEMENT_NAME = "sms";
    public static final String NAME_SPACE = "urn:1and1:xmpp:sms";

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
        // The name and namespace are constants, so the string is built directly with no escaping.
        return "<" + ELEMENT_NAME + " xmlns='" + NAME_SPACE + "'/>";
    }

    public static class Provider extends ExtensionElementProvider<SmsInvitationExtension> {
        @Override
        public SmsInvitationExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            // Reads past any content up to the sms end tag at the starting depth, so the next
            // parser call sees what follows the element.
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                // the element has no content of interest
            }
            return new SmsInvitationExtension();
        }
    }
}
