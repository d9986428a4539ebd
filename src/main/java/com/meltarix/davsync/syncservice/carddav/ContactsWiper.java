/*
 * Removes an account's raw contacts and sync-state rows from the contacts provider as its sync
 * adapter and logs the count; a missing permission is logged rather than thrown.
 */
package com.meltarix.davsync.syncservice.carddav;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.meltarix.davsync.syncservice.Wiper;

import timber.log.Timber;

/**
 * Deletes all raw contacts and the sync state of an account.
 */
public final class ContactsWiper implements Wiper
{
	@Override
	public void wipe(Context context, Account account)
	{
		String selection = ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
		String[] args = { account.name, account.type };
		try
		{
			// Called as sync adapter, so the raw contacts are removed outright instead of only
			// being flagged as deleted for a later sync.
			int deleted = context.getContentResolver().delete(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI), selection, args);
			// Sync state has the same account columns, so one selection serves both tables; its
			// deletion count is not logged.
			context.getContentResolver().delete(asSyncAdapter(ContactsContract.SyncState.CONTENT_URI), selection, args);
			Timber.i("Wiped %d contacts of account %s", deleted, account.name);
		}
		catch (SecurityException e)
		{
			Timber.e(e, "No permission to access contacts");
		}
	}

	private static Uri asSyncAdapter(Uri uri)
	{
		// Adds caller_is_syncadapter=true to any provider URI.
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}
}
