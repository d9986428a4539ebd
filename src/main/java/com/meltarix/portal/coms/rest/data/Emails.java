package com.meltarix.portal.coms.rest.data;

import java.util.List;

/**
 * Container of the email entries of a contact, read from {"email": [...]}.
 */
public class Emails extends CEPContainer<Email> {

    public List<Email> getEmail() {
        return getCeps();
    }

    public void setEmail(List<Email> emails) {
        setCeps(emails);
    }
}
