package com.meltarix.portal.mobilemessenger.library.events;

/**
 * Event carrying a code received by SMS.
 */
public class SmsCodeReceivedEvent {
    /**
     * The code is passed on as given, with no format check.
     */
    public final String receivedCode;

    public SmsCodeReceivedEvent(String receivedCode) {
        this.receivedCode = receivedCode;
    }
}
