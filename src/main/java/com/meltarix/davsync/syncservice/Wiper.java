package com.meltarix.davsync.syncservice;

import android.accounts.Account;
import android.content.Context;

/**
 * Removes all data an authority holds for an account.
 */
public interface Wiper
{
	void wipe(Context context, Account account);
}
