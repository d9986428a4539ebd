/*
 * Builds a new list of Address wrappers on each call, one per address property of the held vCard,
 * in vCard order.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import ezvcard.VCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Addresses extends CEPContainer<Address> implements Serializable {
    private final VCard vCard;

    public Addresses(VCard vCard) {
        this.vCard = vCard;
    }

    public List<Address> getAddresses() {
        // 16 is only the initial capacity, and the list grows past it when needed.
        List<Address> addresses = new ArrayList<>(16);
        for (ezvcard.property.Address address : vCard.getAddresses()) {
            addresses.add(new Address(address));
        }
        return addresses;
    }
}
