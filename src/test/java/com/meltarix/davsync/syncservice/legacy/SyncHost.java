/*
 * Plays the system sync manager in Robolectric tests: creates and binds the sync service, starts
 * one sync as the system uid, and blocks until the adapter's ISyncContext reports the SyncResult
 * through a one-slot queue.
 */
package com.meltarix.davsync.syncservice.legacy;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the sync manager's part: binds a sync service, starts a sync on its adapter and waits for the result.
 */
public final class SyncHost {

    private SyncHost() {
    }

    public static SyncResult sync(Class<? extends Service> syncService, Account account, String authority, Bundle extras) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(syncService).onBind(intent));
        // Capacity one fits the single onFinished expected; a second call before the poll below
        // would make add throw IllegalStateException.
        final BlockingQueue<SyncResult> results = new ArrayBlockingQueue<>(1);
        // the sync manager runs as the system
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                results.add(result);
            }
        }, authority, account, extras);
        // Clears the faked calling uid as soon as startSync returns, so the test's later binder
        // calls are not seen as the system.
        ShadowBinder.reset();
        // Waits at most 120 seconds; poll answers null on timeout, which becomes the failure
        // below.
        SyncResult result = results.poll(120, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("sync did not finish");
        }
        return result;
    }
}
