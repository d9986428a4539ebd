package com.meltarix.portal.ui.pgp.keychain;

/**
 * Starts the keyring sync of an account and receives the private key password it needs.
 */
public interface PublicKeySync {

    void onKeySync(long accountId, boolean requestFeedback);

    void onPasswordEntered(String password, boolean shouldStore, boolean requestFeedback);

    void onCancelPrivateKeyPassword(boolean requestFeedback);
}
