/*
 * Outgoing set IQ that asks the server to add contacts. It is serialized as an add element in the
 * agenda namespace, wrapping a contacts element with one child per contact.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet;

import com.meltarix.portal.mobilemessenger.protocol.Contact;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class AddContacts extends IQ {
    public static final String NAMESPACE = "urn:1and1:xmpp:agenda";
    public static final String ELEMENT = "add";
    public static final String CONTACTS_ELEMENT = "contacts";

    private List<XMPPContact> contacts;

    public AddContacts(List<Contact> contacts) {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);

        // Each Contact is copied into an XMPPContact so that it can render itself; an empty list
        // yields an empty contacts element.
        this.contacts = new ArrayList<>();
        for (Contact contact : contacts) {
            this.contacts.add(new XMPPContact(contact));
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement(CONTACTS_ELEMENT);
        for (XMPPContact contact : contacts) {
            // Each contact's XML is appended unchanged, since XMPPContact already escapes the
            // address.
            xml.append(contact.toXML().toString());
        }
        xml.closeElement(CONTACTS_ELEMENT);
        return xml;
    }

}
