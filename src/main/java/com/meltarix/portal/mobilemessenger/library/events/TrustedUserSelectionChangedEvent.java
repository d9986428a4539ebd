/*
 * Immutable event for a trusted-user selection change: the position, the user name and whether
 * that user is now selected.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class TrustedUserSelectionChangedEvent {
    public final int position;
    public final String userName;
    public final boolean selected;

    public TrustedUserSelectionChangedEvent(int position, String userName, boolean selected) {
        this.position = position;
        this.userName = userName;
        this.selected = selected;
    }
}
