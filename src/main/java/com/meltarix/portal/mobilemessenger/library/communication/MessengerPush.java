/*
 * Push handling for the messenger. Push tokens are passed to PushTokenHandlerService, and incoming
 * push intents are retargeted to BackgroundUpdateService and started as a wakeful service, but
 * only once settings are configured. The host is given the MESSENGER type through
 * getSupportedGCMType.
 */
package com.meltarix.portal.mobilemessenger.library.communication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.meltarix.portal.android.lib.moduleintegrator.module.Push;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.service.BackgroundUpdateService;
import com.meltarix.portal.mobilemessenger.library.service.PushTokenHandlerService;

/**
 * Implementation of the Push interface for the messenger module.
 */
public class MessengerPush implements Push {
    private static final String MESSENGER_GCM_TYPE = "MESSENGER";

    private final Context context;
    private final MessengerSettings messengerSettings;

    public MessengerPush(Context context, MessengerSettings messengerSettings) {
        // The application context is kept so this object does not hold an Activity for its
        // lifetime.
        this.context = context.getApplicationContext();
        this.messengerSettings = messengerSettings;
    }

    @Override
    public void registerPush(String pushToken) {
        Intent intent = PushTokenHandlerService.withPushToken(context, pushToken);
        context.startService(intent);
    }

    @Override
    public void handlePushMessage(Intent pushIntent) {
        // Push messages are dropped without any action until the messenger is configured.
        if (messengerSettings.isConfigured()) {
            //  trigger wake up
            ComponentName comp = new ComponentName(context.getPackageName(), BackgroundUpdateService.class.getName());
            // The incoming intent is reused with its extras; only its target component changes
            // before it starts the service.
            pushIntent.setComponent(comp);
            WakefulBroadcastReceiver.startWakefulService(context, pushIntent);
        }
    }

    @Override
    public String getSupportedGCMType() {
        return MESSENGER_GCM_TYPE;
    }
}
