package com.meltarix.portal.mobilemessenger.library.ui.fragments;

/**
 * Actions taken on an entry of the trusted users list.
 */
public interface TrustedUserActionsCallback {
    /**
     * The user at this list position is no longer to be trusted.
     */
    void onRemoveTrustedUser(int position);
}
