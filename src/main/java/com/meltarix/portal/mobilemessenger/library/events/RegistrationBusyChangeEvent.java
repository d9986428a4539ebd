/*
 * Event holding one boolean busy flag that marks a change in the registration busy state.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class RegistrationBusyChangeEvent {
    public final boolean busy;

    public RegistrationBusyChangeEvent(boolean busy) {
        this.busy = busy;
    }

    /**
     * Equality rests only on the busy flag, so any two events with the same flag compare equal.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof RegistrationBusyChangeEvent &&
                busy == ((RegistrationBusyChangeEvent) other).busy);
    }
}
