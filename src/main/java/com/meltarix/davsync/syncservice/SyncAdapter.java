package com.meltarix.davsync.syncservice;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import timber.log.Timber;

/**
 * Sync adapter that syncs between the sync sources of two factories bound to the provider contract T, one for the
 * server and one for the local provider.
 */
public final class SyncAdapter<T> extends AbstractThreadedSyncAdapter
{
	private final SyncSourceFactory<T> remoteSourceFactory;
	private final SyncSourceFactory<T> localSourceFactory;

	public SyncAdapter(Context context, SyncSourceFactory<T> remoteSourceFactory, SyncSourceFactory<T> localSourceFactory)
	{
		super(context, false);
		this.remoteSourceFactory = remoteSourceFactory;
		this.localSourceFactory = localSourceFactory;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		// the factories provide no sync sources yet, so there is nothing to sync
		Timber.d("Syncing account %s, authority %s between %s and %s: no sync sources", account, authority,
			remoteSourceFactory.getClass().getSimpleName(), localSourceFactory.getClass().getSimpleName());
	}
}
