package com.meltarix.portal.event;

import com.melletix.k9.Account;

/**
 * Notifies that drafts for an account have exceeded their cap.
 */
public class DraftsAreOverLimitEvent {

    /**
     * The account whose drafts went over the limit.
     */
    private final Account account;

    public DraftsAreOverLimitEvent(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
