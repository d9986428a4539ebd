package com.meltarix.portal.mobilemessenger.library.events;

/**
 * Event describing that the registration with a phone number was successful.
 */
public class RegistrationCompleteEvent {
}
