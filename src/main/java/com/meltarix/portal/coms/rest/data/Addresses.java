package com.meltarix.portal.coms.rest.data;

import java.util.List;

/**
 * Container of the address entries of a contact, read from {"address": [...]}.
 */
public class Addresses extends CEPContainer<Address> {

    public List<Address> getAddress() {
        return getCeps();
    }

    public void setAddress(List<Address> addresses) {
        setCeps(addresses);
    }
}
