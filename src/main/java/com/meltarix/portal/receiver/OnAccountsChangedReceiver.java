/*
 * Reacts to any broadcast it receives by starting AndroidAccountUpdateHandlerService. It reads
 * nothing from the intent, so every delivery triggers the same service start.
 */
package com.meltarix.portal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.k9ui.service.AndroidAccountUpdateHandlerService;

/**
 * Receiver handling accounts state changes.
 */
public final class OnAccountsChangedReceiver extends BroadcastReceiver { // NOPMD

    @Override
    public void onReceive(Context context, Intent intent) {
        //sync account if needed
        context.startService(new Intent(context, AndroidAccountUpdateHandlerService.class));
    }
}
