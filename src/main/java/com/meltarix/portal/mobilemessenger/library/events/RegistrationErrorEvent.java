/*
 * Event pairing the registration state in which an error happened with the RegistrationError
 * itself, both held in final fields.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationError;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;

public class RegistrationErrorEvent {
    public final RegistrationManager.State state;
    public final RegistrationError error;

    public RegistrationErrorEvent(RegistrationManager.State state, RegistrationError error) {
        this.state = state;
        this.error = error;
    }

    /**
     * Value equality over both fields, done by calling equals on this event's state and error;
     * both must be non-null here or the call throws NullPointerException.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof RegistrationErrorEvent &&
                state.equals(((RegistrationErrorEvent) other).state) &&
                error.equals(((RegistrationErrorEvent) other).error));
    }
}
