package com.meltarix.portal.coms.rest.data;

import java.util.List;

/**
 * Container of the phone entries of a contact, read from {"phone": [...]}.
 */
public class Phones extends CEPContainer<Phone> {

    public List<Phone> getPhone() {
        return getCeps();
    }

    public void setPhone(List<Phone> phones) {
        setCeps(phones);
    }
}
