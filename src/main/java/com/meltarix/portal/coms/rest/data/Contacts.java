/*
 * The list starts empty rather than null, so a response without the key still yields an empty
 * list; setContact can replace it with any list, null included.
 */
package com.meltarix.portal.coms.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of contacts, read from {"contact": [...]}.
 */
public class Contacts {

    private List<Contact> contact = new ArrayList<>();

    public List<Contact> getContact() {
        return contact;
    }

    public void setContact(List<Contact> contact) {
        this.contact = contact;
    }
}
