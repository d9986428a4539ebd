/*
 * Android service whose binder is a BasicSyncSetup for the calendar authority, pairing a
 * CalendarWiper with an inline setup procedure. That procedure stores the configured server URI
 * and scope in the account's AccountManager user data. Each bind builds a new setup object.
 */
package com.meltarix.davsync.syncservice.caldav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.CalendarContract;

import com.meltarix.davsync.syncservice.setup.AuthorityConfig;
import com.meltarix.davsync.syncservice.setup.BasicSyncSetup;

public final class CalDavSetupService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        return new BasicSyncSetup(
                this,
                CalendarContract.AUTHORITY,
                new CalendarWiper(),
                new BasicSyncSetup.SetupProcedure() {
                    @Override
                    public void setup(final Context context, final Account account, final AuthorityConfig config) {
                        // toASCIIString percent-encodes any non-ASCII characters, so the stored
                        // value is plain ASCII.
                        AccountManager.get(context).setUserData(account, "caldav-uri", config.uri().toASCIIString());
                        AccountManager.get(context).setUserData(account, "scope", config.scope());
                    }
                }
        );
    }

}
