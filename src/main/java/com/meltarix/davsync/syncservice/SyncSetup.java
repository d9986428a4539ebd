/*
 * Per-authority sync setup: configure or wipe an account, and read or switch whether it syncs.
 */
package com.meltarix.davsync.syncservice;

import android.accounts.Account;

import com.meltarix.davsync.syncservice.setup.AuthorityConfig;

public interface SyncSetup
{
    String authority();

    void setup(Account account, AuthorityConfig config);

    void wipe(Account account);

    boolean isSyncEnabled(Account account);

    void updateSyncEnabled(Account account, boolean enable);
}
