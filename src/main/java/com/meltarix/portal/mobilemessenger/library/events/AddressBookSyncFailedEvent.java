/*
 * Immutable event for a failed address book sync, with one boolean flag set at construction.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class AddressBookSyncFailedEvent {
    public final boolean hasPhoneNumbersAndContacts;

    public AddressBookSyncFailedEvent(boolean hasPhoneNumbersAndContacts) {
        this.hasPhoneNumbersAndContacts = hasPhoneNumbersAndContacts;
    }
}
