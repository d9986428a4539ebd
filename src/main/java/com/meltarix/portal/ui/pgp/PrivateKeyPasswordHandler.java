package com.meltarix.portal.ui.pgp;

/**
 * Receives the private key password the user entered, or the news that none was entered.
 */
public interface PrivateKeyPasswordHandler {

    void onPrivateKeyPasswordEntered(String password, boolean shouldSavePassword, boolean requestFeedback);

    void onNoPrivateKeyPasswordEntered(boolean requestFeedback);

    String getPrivateKeyPassword();

    void setPrivateKeyPassword(String password);
}
