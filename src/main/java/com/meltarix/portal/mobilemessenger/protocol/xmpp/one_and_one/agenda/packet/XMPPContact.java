/*
 * Contact that renders itself as a contact element whose single child is named after its contact
 * type's description and holds the escaped address.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet;

import com.meltarix.portal.mobilemessenger.protocol.Contact;
import com.meltarix.portal.mobilemessenger.protocol.ContactType;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class XMPPContact extends Contact {
    public static final String ELEMENT = "contact" ;

    public XMPPContact(String address, ContactType contactType) {
        super(address, contactType);
    }

    public XMPPContact(Contact contact) {
        super(contact.getAddress(), contact.getContactType());
    }

    public CharSequence toXML() {
        XmlStringBuilder xmlStringBuilder = new XmlStringBuilder();

        xmlStringBuilder.openElement(ELEMENT);
        xmlStringBuilder.openElement(getContactType().getDescription());
        xmlStringBuilder.escape(getAddress());
        xmlStringBuilder.closeElement(getContactType().getDescription());
        xmlStringBuilder.closeElement(ELEMENT);
        return xmlStringBuilder;
    }
}
