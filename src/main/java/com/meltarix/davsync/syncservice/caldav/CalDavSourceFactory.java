/*
 * Declares no members; it only fixes the factory type to CalendarContract.
 */
package com.meltarix.davsync.syncservice.caldav;

import android.provider.CalendarContract;

import com.meltarix.davsync.syncservice.SyncSourceFactory;

public final class CalDavSourceFactory implements SyncSourceFactory<CalendarContract>
{
}
