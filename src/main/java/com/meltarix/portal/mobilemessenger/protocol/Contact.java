package com.meltarix.portal.mobilemessenger.protocol;

/**
 * An address book entry sent to the agenda: one phone number or email address.
 */
public class Contact {

    private final String address;
    private final ContactType contactType;

    public Contact(String address, ContactType contactType) {
        this.address = address;
        this.contactType = contactType;
    }

    public String getAddress() {
        return address;
    }

    public ContactType getContactType() {
        return contactType;
    }
}
