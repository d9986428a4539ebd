package com.meltarix.portal.mobilemessenger.library.events;

import java.util.List;

/**
 * Asks for contacts to be picked, leaving out the given JIDs.
 */
public class SelectContactsEvent {
    public final List<String> jidsToFilterOut;

    public SelectContactsEvent(List<String> jidsToFilterOut) {
        this.jidsToFilterOut = jidsToFilterOut;
    }
}
