/*
 * Immutable event for a finished address book sync; its single boolean flag is fixed at
 * construction.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class AddressBookSyncSuccessfullyFinishedEvent {
    public final boolean hasPhoneNumbersAndContacts;

    public AddressBookSyncSuccessfullyFinishedEvent(boolean hasPhoneNumbersAndContacts) {
        this.hasPhoneNumbersAndContacts = hasPhoneNumbersAndContacts;
    }
}
