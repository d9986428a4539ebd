/*
 * Checks that SyncHost can bind CalDavSyncService and run its adapter to completion for the
 * calendar authority, using an account of the app's own type.
 */
package com.meltarix.davsync.syncservice.caldav;

import android.accounts.Account;
import android.app.Application;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.meltarix.davsync.R;
import com.meltarix.davsync.syncservice.legacy.FakeContactsProvider;
import com.meltarix.davsync.syncservice.legacy.SyncHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalDavSyncServiceTest {

    @Test
    public void adapterBindsAndRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a provider to sync with must exist for the sync to run; SyncHost fails when the adapter does not bind or finish
        Robolectric.setupContentProvider(FakeContactsProvider.class, CalendarContract.AUTHORITY);
        // The account is only constructed here and is not added to the AccountManager.
        Account account = new Account("demo@localhost", app.getString(R.string.account_type));
        SyncHost.sync(CalDavSyncService.class, account, CalendarContract.AUTHORITY, new Bundle());
    }
}
