package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.mobilemessenger.data.Profile;

/**
 * A room member who is not in the address book is to be added as a contact.
 */
public class AddUnknownContactEvent {
    public final Profile profile;

    public AddUnknownContactEvent(Profile profile) {
        this.profile = profile;
    }
}
