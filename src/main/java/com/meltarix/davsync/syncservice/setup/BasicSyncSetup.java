package com.meltarix.davsync.syncservice.setup;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;

import com.meltarix.davsync.syncservice.SyncSetup;
import com.meltarix.davsync.syncservice.Wiper;

import java.util.concurrent.TimeUnit;

/**
 * Basic implementation of a {@link SyncSetup IBinder}.
 */
public final class BasicSyncSetup extends Binder implements SyncSetup {

	/**
	 * Every write and read below goes through this authority, so one instance only ever manages
	 * sync state for a single authority.
	 */
	private final Context context;

	private final String authority;

	private final Wiper wiper;

	private final SetupProcedure setupProcedure;

	public BasicSyncSetup(Context context, String authority, Wiper wiper, SetupProcedure setupProcedure) {
		this.context = context;
		this.authority = authority;
		this.wiper = wiper;
		this.setupProcedure = setupProcedure;
	}

	@Override
	public void setup(Account account, AuthorityConfig authorityConfig) {
		setupProcedure.setup(context, account, authorityConfig);
	}

	@Override
	public String authority() {
		return authority;
	}

	@Override
	public boolean isSyncEnabled(Account account) {
		// Only a syncable state of exactly 1 counts. 0 (not syncable) and negative values (state
		// not yet known) both read as disabled, as does a syncable authority with automatic sync
		// off.
		return ContentResolver.getIsSyncable(account, authority) == 1
			&& ContentResolver.getSyncAutomatically(account, authority);
	}

	@Override
	public void updateSyncEnabled(Account account, boolean syncEnabled) {
		// The automatic-sync flag is written in both branches. Disabling leaves the syncable state
		// as it was, so isSyncEnabled turns false through this flag alone.
		ContentResolver.setSyncAutomatically(account, authority, syncEnabled);
		if (syncEnabled) {
			// enable sync capability if we have to
			ContentResolver.setIsSyncable(account, authority, 1);

			// enable 3 hour sync interval in the background
			ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, TimeUnit.HOURS.toSeconds(3));

			// initiate an immediate sync now
			Bundle params = new Bundle();
			// MANUAL together with EXPEDITED asks the framework to run this sync right away, even
			// if backoff is pending or automatic sync was just switched on.
			params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ContentResolver.requestSync(account, authority, params);
		}
		else {
			// remove any periodic sync
			ContentResolver.removePeriodicSync(account, authority, Bundle.EMPTY);
		}
	}

	@Override
	public void wipe(Account account) {
		// Sync is switched off and the periodic sync removed before the data is wiped.
		updateSyncEnabled(account, false);
		wiper.wipe(context, account);
	}

	/**
	 * A functional interface that is responsible for setting up an {@link Account} to be synced by this
	 * {@link SyncService}.
	 */
	public interface SetupProcedure {

		/**
		 * Setup an {@link Account} to be synchronized by this {@link SyncService}.
		 */
		void setup(Context context, Account account, AuthorityConfig config);

	}
}
