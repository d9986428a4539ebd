package com.meltarix.portal.coms.rest.data;

/**
 * One email entry of a contact.
 */
public class Email extends BaseCEP {

    private String value;

    public String getValue() {
        return value;
    }
}
