package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;

public class PushTokenUseCase {

    private PushTokenUseCase() {
    }

    /**
     * Register push service token.
     *
     * @param connectionToken parameters
     * @param pushToken       the app's current push token
     * @param application     the application the token belongs to
     * @param listener        listeners
     */
    public static void registerPushToken(ConnectionToken connectionToken,
                                         String pushToken, String application,
                                         PushTokenListener listener) {
        // The token and application go to the protocol unchanged; the outcome is reported through
        // listener.
        connectionToken.getProtocol().registerPushToken(pushToken, application, listener);
    }
}
