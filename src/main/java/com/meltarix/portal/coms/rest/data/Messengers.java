package com.meltarix.portal.coms.rest.data;

import java.util.List;

/**
 * Container of the messenger entries of a contact, read from {"messenger": [...]}.
 */
public class Messengers extends CEPContainer<Messenger> {

    public List<Messenger> getMessenger() {
        return getCeps();
    }

    public void setMessenger(List<Messenger> messengers) {
        setCeps(messengers);
    }
}
