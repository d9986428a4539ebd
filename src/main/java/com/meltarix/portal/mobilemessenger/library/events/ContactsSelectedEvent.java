/*
 * Event payload listing the recipients picked as contacts.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.k9ui.chips.RecipientChipView;

import java.util.Collections;
import java.util.List;

public class ContactsSelectedEvent {
    public final List<RecipientChipView.Recipient> selectedContacts;
    public ContactsSelectedEvent(List<RecipientChipView.Recipient> selectedContacts) {
        // Stores a read-only view of the caller's list, not a copy, so later changes to that list
        // still show; a null list throws.
        this.selectedContacts = Collections.unmodifiableList(selectedContacts);
    }
}
