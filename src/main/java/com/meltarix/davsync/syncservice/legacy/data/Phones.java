/*
 * Builds a new list of Phone wrappers on each call, one per telephone property of the held vCard,
 * kept in vCard order.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import ezvcard.VCard;
import ezvcard.property.Telephone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Phones extends CEPContainer<Phone> implements Serializable {
    private final VCard vCard;

    public Phones(VCard vCard) {
        this.vCard = vCard;
    }

    public List<Phone> getPhone() {
        List<Phone> phones = new ArrayList<>(16);
        for (Telephone telephone : vCard.getTelephoneNumbers()) {
            phones.add(new Phone(telephone));
        }
        return phones;
    }
}
