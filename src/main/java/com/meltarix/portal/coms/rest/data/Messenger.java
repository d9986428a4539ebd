package com.meltarix.portal.coms.rest.data;

/**
 * One messenger entry of a contact: the messenger (e.g. SKYPE) and the value.
 */
public class Messenger extends BaseCEP {

    private String messenger;

    private String value;

    public String getMessenger() {
        return messenger;
    }

    public String getValue() {
        return value;
    }
}
