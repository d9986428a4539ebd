/*
 * Carries the byte count of a pending sync together with its account and folder string. All three
 * are fixed at construction and exposed only through getters.
 */
package com.meltarix.portal.event;

import com.melletix.k9.Account;

public class RequestSyncConfirmEvent {
    private final long amountToSyncBytes;
    private final Account account;
    private final String folder;

    public RequestSyncConfirmEvent(long amountToSyncBytes, Account account, String folder) {
        this.amountToSyncBytes = amountToSyncBytes;
        this.account = account;
        this.folder = folder;
    }

    public long getAmountToSyncBytes() {
        return amountToSyncBytes;
    }

    public Account getAccount() {
        return account;
    }

    public String getFolder() {
        return folder;
    }
}
