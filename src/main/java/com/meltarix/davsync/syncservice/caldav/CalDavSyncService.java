/*
 * Binds to a SyncAdapter built from the CalDAV and CalendarContract source factories; each bind
 * creates a new adapter.
 */
package com.meltarix.davsync.syncservice.caldav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltarix.davsync.syncservice.SyncAdapter;

public final class CalDavSyncService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return new SyncAdapter<>(this, new CalDavSourceFactory(), new CalendarContractSourceFactory()).getSyncAdapterBinder();
    }
}
