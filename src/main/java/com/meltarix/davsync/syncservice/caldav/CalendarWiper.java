/*
 * Deletes every calendar row owned by an account through the calendar provider, acting as its sync
 * adapter; failures are logged, not thrown.
 */
package com.meltarix.davsync.syncservice.caldav;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import com.meltarix.davsync.syncservice.Wiper;

import timber.log.Timber;

/**
 * Deletes all calendars of an account, and with them their events.
 */
public final class CalendarWiper implements Wiper
{
	@Override
	public void wipe(Context context, Account account)
	{
		// The calendar provider expects sync-adapter calls to carry caller_is_syncadapter together
		// with the account name and type in the URI.
		Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
			.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
			.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
			.build();
		try
		{
			// The selection repeats the account so that only its calendars match; the result is
			// the number of calendars deleted.
			int deleted = context.getContentResolver().delete(calendars,
				CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
				new String[] { account.name, account.type });
			Timber.i("Wiped %d calendars of account %s", deleted, account.name);
		}
		catch (SecurityException | IllegalArgumentException e)
		{
			// no permission, or no calendar provider on this device
			Timber.e(e, "Can't wipe calendars");
		}
	}
}
