package com.meltarix.portal.k9ui.accountsetup;

/**
 * The account could not be set up from the address alone; the user has to enter the settings.
 */
public class AutomaticAccountSetupException extends Exception {

    public AutomaticAccountSetupException() {
        super("Automatic account setup failed");
    }
}
