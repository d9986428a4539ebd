package com.meltarix.portal.coms.rest.data;

/**
 * One url entry of a contact.
 */
public class Url extends BaseCEP {

    private String value;

    public String getValue() {
        return value;
    }
}
