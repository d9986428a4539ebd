/*
 * Event carrying the new RegistrationManager state, held in one final field.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;

public class RegistrationStateChangeEvent {
    public final RegistrationManager.State state;

    public RegistrationStateChangeEvent(RegistrationManager.State state) {
        this.state = state;
    }

    /**
     * Equal when the other object is the same kind of event with an equal state; this event's
     * state must be non-null or equals throws.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof RegistrationStateChangeEvent &&
                state.equals(((RegistrationStateChangeEvent) other).state));
    }
}
