package com.meltarix.portal.ui.account;

/**
 * Told when the user switches to another account, by its provider id.
 */
public interface AccountSelectedListener {

    void onAccountChanged(long newAccountId);
}
