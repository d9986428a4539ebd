package com.meltarix.portal.event;

/**
 * Posted sticky when the PGP setup wizard should be offered for the account.
 */
public class ShowPGPSetupWizard {

    private final long accountId;

    public ShowPGPSetupWizard(long accountId) {
        this.accountId = accountId;
    }

    public long getAccountId() {
        return accountId;
    }
}
