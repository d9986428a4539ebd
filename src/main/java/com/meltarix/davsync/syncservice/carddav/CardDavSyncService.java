/*
 * Binds to the legacy-package SyncAdapter, built fresh for each bind from this service's context.
 */
package com.meltarix.davsync.syncservice.carddav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltarix.davsync.syncservice.legacy.SyncAdapter;

public final class CardDavSyncService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return new SyncAdapter(this).getSyncAdapterBinder();
    }
}
