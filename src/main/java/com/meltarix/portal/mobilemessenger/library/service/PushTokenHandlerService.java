/*
 * Takes a push token from an Intent, caches it with the app version, and sends it to the server
 * once the messenger is configured. onCreate injects the fields; onHandleIntent, on the
 * IntentService worker thread, checks the extra and calls sendPushTokenToBackendIfPossible. That
 * method compares the token with the cached registration ID, resets the sent flag on a change, and
 * blocks on a latch until the send callback arrives or 30 seconds pass.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.configuration.PushRegistrationInfoHolder;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * IntentService which can handle push tokens and send them to server (if possible).<br/>
 * Usage:
 * <pre>
 * Context context = ...
 * ...
 * String pushToken = getPushTokenFromCloudProviderLibraryOfChoice();
 * Intent pushTokenHandlerService = PushTokenHandlerService.withPushToken(context, pushToken);
 * context.startService(pushTokenHandlerService);
 * </pre>
 */
public class PushTokenHandlerService extends IntentService {

    /**
     * Arg name.
     */
    public static final String ARG_PUSH_TOKEN = "push_token";

    private static final String LOGTAG = PushTokenHandlerService.class.getSimpleName();

    @Inject
    MessengerSettings messengerSettings;

    @Inject
    MessengerConfig messengerConfig;

    @Inject
    ServiceBinderHelper serviceBinderHelper;

    @Inject
    PushRegistrationInfoHolder pushRegistrationInfoHolder;

    /**
     * Constructor.
     */
    public PushTokenHandlerService() {
        super(PushTokenHandlerService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final LibComponent libComponent = MessengerModule.INSTANCE.getLibComponent();
        libComponent.inject(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing extra and an empty string are both treated as no token.
        final String pushToken = intent.getStringExtra(ARG_PUSH_TOKEN);
        if (TextUtils.isEmpty(pushToken)) {
            LogUtils.w(LOGTAG, "There's no push token inside the Intent! "
                    + "Make sure you use withPushToken() method" +
                            "to produce the Intent!");
        } else {
            sendPushTokenToBackendIfPossible(pushToken);
        }
    }

    /**
     * Help class to easier produce the Intent for this IntentService.
     * @param context The context to work on.
     * @param pushToken The new push token which was received from
     *                  the push token provider.
     * @return The service intent.
     */
    public static Intent withPushToken(final Context context, final String pushToken) {
        final Intent i = new Intent(context, PushTokenHandlerService.class);
        i.putExtra(ARG_PUSH_TOKEN, pushToken);
        return i;
    }

    private void sendPushTokenToBackendIfPossible(final String pushToken) {

        LogUtils.i(LOGTAG, "Sending push token to backend");
        final String currentToken = pushRegistrationInfoHolder.getRegistrationId();

        // A null cached ID also counts as different. Example: cached A and incoming B stores B as
        // unsent; incoming A with the flag already true sends nothing.
        if (!pushToken.equals(currentToken)) {
            LogUtils.d(LOGTAG, "Caching token, app version was: " + messengerConfig.getAppVersion());
            pushRegistrationInfoHolder.setRegistrationId(pushToken, messengerConfig.getAppVersion());
            pushRegistrationInfoHolder.setKeySentToServer(false);
        }

        // Only send the token to server if we are configured with a login response
        if (!pushRegistrationInfoHolder.getKeySentToServer() && messengerSettings.isConfigured()) {
            // Blocking here keeps onHandleIntent running until a callback counts down, because the
            // IntentService may stop once it returns and no intents are queued.
            final CountDownLatch latch = new CountDownLatch(1);
            serviceBinderHelper.connectAndSendPushToken(this, pushToken, null,
                    new PushTokenListener() {
                        @Override
                        public void registerPushTokenSuccess() {
                            LogUtils.i(LOGTAG, "Push token successfully sent to server.");
                            pushRegistrationInfoHolder.setKeySentToServer(true);
                            latch.countDown();
                        }

                        @Override
                        public void registerPushTokenError(final boolean tokenError) {
                            LogUtils.w(LOGTAG, "Failed sending push token to the server.");
                            //clear push token to force re-registering
                            if (tokenError) {
                                pushRegistrationInfoHolder.clearRegistrationId();
                                pushRegistrationInfoHolder.setKeySentToServer(false);
                            }
                            latch.countDown();
                        }
                    });

            try {
                // The boolean result is ignored: after 30 s the method returns with the flag still
                // false, and a late callback still updates the holder.
                latch.await(30, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                // An interrupt is logged and the method returns without waiting further.
                LogUtils.e(LOGTAG, "", e);
            }
        }
    }
}
