package com.meltarix.portal.ui.mail;

/**
 * A mail list whose selection is shown in an action mode.
 */
public interface MailListActionMode {

    /**
     * Drops the action mode; with finishActionMode it is also finished.
     */
    void closeActionModeIfOpen(boolean finishActionMode);

    /**
     * Starts the action mode if needed and updates it to the selection.
     */
    void refreshActionMode();
}
