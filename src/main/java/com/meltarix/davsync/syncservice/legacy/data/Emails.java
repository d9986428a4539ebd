/*
 * Builds a new list of Email wrappers on each call, one per email property of the held vCard, kept
 * in vCard order.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import ezvcard.VCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Emails extends CEPContainer<Email> implements Serializable {
    private final VCard vCard;

    public Emails(VCard vCard) {
        this.vCard = vCard;
    }

    public List<Email> getEmail() {
        List<Email> emails = new ArrayList<>(16);
        for (ezvcard.property.Email email : vCard.getEmails()) {
            emails.add(new Email(email));
        }
        return emails;
    }
}
