package com.meltarix.portal.android.lib.event;

/**
 * Asks the host to send the user of the named account to the account settings.
 */
public class CheckSettingsEvent {

    private final String userName;

    public CheckSettingsEvent(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
