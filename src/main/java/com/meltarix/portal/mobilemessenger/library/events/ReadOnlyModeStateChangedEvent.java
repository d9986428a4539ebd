/*
 * Immutable event carrying the new read-only mode state as a single boolean.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class ReadOnlyModeStateChangedEvent {
    public final boolean isReadOnly;

    public ReadOnlyModeStateChangedEvent(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }
}
