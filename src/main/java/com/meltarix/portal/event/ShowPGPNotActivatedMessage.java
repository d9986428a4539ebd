package com.meltarix.portal.event;

/**
 * Posted sticky when PGP is not activated for the account, so its mail list tells the user.
 */
public class ShowPGPNotActivatedMessage {

    private final long accountId;

    public ShowPGPNotActivatedMessage(long accountId) {
        this.accountId = accountId;
    }

    public long getAccountId() {
        return accountId;
    }
}
