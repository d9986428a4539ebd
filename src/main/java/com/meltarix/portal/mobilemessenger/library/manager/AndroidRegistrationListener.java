/*
 * Bridges RegistrationManager callbacks to the app. Existing-account hits, state changes, errors
 * and busy-flag changes are each wrapped in an event and posted on the injected EventBus.
 * Registration completion is not posted; its data is written into MessengerSettings instead. Both
 * the bus and the settings come from the constructor, so the listener acts on whichever instances
 * the caller wires in.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationError;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationAccountFoundForPhoneNumberEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationBusyChangeEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationErrorEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationStateChangeEvent;

import de.greenrobot.event.EventBus;

public class AndroidRegistrationListener implements RegistrationManager.Listener {
    private final MessengerSettings settings;
    private final EventBus eventBus;

    public AndroidRegistrationListener(MessengerSettings settings, EventBus eventBus) {
        this.settings = settings;
        this.eventBus = eventBus;
    }

    @Override
    public void handleRegistrationForExistingAccount(String phoneNumber, Brand brand) {
        // Subscribers get the phone number and Brand, which
        // RegistrationAccountFoundForPhoneNumberEvent compares by value.
        eventBus.post(new RegistrationAccountFoundForPhoneNumberEvent(phoneNumber, brand));
    }

    @Override
    public void handleRegistrationStateChange(RegistrationManager.State newState) {
        eventBus.post(new RegistrationStateChangeEvent(newState));
    }

    @Override
    public void handleRegistrationError(RegistrationManager.State state, RegistrationError error) {
        eventBus.post(new RegistrationErrorEvent(state, error));
    }

    @Override
    public void handleRegistrationComplete(TokenResult tokens, String phoneNumber, String email, String brand) {
        // Stores the login and refresh tokens and the user id from the token result; tokens must
        // be non-null or these getter calls throw.
        settings.setToken(tokens.getLoginToken());
        settings.setRefreshToken(tokens.getRefreshToken());

        settings.setUserId(tokens.getUserID());
        // Completing registration turns read-only mode off and records the given phone number,
        // email and brand string.
        settings.setReadOnlyMode(false);
        settings.setPhoneNumber(phoneNumber);
        settings.setEmail(email);
        settings.setBrand(brand);
    }

    @Override
    public void handleRegistrationBusyStateChange(boolean busy) {
        // Posts a RegistrationBusyChangeEvent carrying the new busy flag.
        eventBus.post(new RegistrationBusyChangeEvent(busy));
    }
}
