package com.meltarix.portal.mobilemessenger.library.events;

import com.meltarix.portal.mobilemessenger.gateway.Brand;

/**
 * Event describing that an account was found for a given phone number. Emitted during
 * the registration process if an existing account was found.
 */
public class RegistrationAccountFoundForPhoneNumberEvent {
    public final String phoneNumber;
    public final Brand brand;

    public RegistrationAccountFoundForPhoneNumberEvent(String phoneNumber, Brand brand) {
        this.phoneNumber = phoneNumber;
        this.brand = brand;
    }

    /**
     * Equal when phone number and brand match. A null phoneNumber or brand in this event throws
     * NullPointerException, while a null on the other side gives false.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof RegistrationAccountFoundForPhoneNumberEvent &&
            phoneNumber.equals(((RegistrationAccountFoundForPhoneNumberEvent) other).phoneNumber) &&
            brand.equals(((RegistrationAccountFoundForPhoneNumberEvent) other).brand));
    }
}
