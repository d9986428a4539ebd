/*
 * Background task that turns sync on for an account in whatever SyncSetup the base task's job
 * queue passes to the operation.
 */
package com.meltarix.portal.authorities;

import android.accounts.Account;
import android.content.Context;

import com.meltarix.davsync.syncservice.SyncSetup;
import com.meltarix.davsync.syncservice.utils.ServiceOperation;
import com.meltarix.portal.helper.Lazy;

import timber.log.Timber;

public final class EnableAuthorityAsyncTask extends AbstractAuthorityAsyncTask {
    public EnableAuthorityAsyncTask(final Context context, final Lazy<Account> lazyAccount) {
        super(context, new ServiceOperation<SyncSetup>() {
            @Override
            public void executeOn(SyncSetup syncSetup) {
                // The Lazy is resolved only when the operation runs, not when the task is built.
                // It is resolved again on each run.
                Account account = lazyAccount.get();
                Timber.i("Enabling authority %s of account %s.", syncSetup.authority(), account.name);
                syncSetup.updateSyncEnabled(account, true);
            }
        });
    }
}
