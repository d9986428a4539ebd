package com.meltarix.portal.coms.rest.data;

/**
 * One phone entry of a contact.
 */
public class Phone extends BaseCEP {

    private String value;

    public String getValue() {
        return value;
    }
}
