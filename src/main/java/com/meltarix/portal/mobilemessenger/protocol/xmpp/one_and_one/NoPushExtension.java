package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * Marks a message the server must not announce by push notification, such as a keyblock:
 * &lt;no-push xmlns='urn:1and1:xmpp:push'/&gt;.
 */
public class NoPushExtension implements ExtensionElement {

    public static final String ELEMENT_NAME = "no-push";
    public static final String NAME_SPACE = "urn:1and1:xmpp:push";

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
        return "<" + ELEMENT_NAME + " xmlns='" + NAME_SPACE + "'/>";
    }
}
