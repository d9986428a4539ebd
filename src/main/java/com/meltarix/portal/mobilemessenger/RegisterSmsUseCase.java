package com.meltarix.portal.mobilemessenger;

public final class RegisterSmsUseCase {

    private RegisterSmsUseCase() {
    }

    /**
     * Register SMS.
     *
     * @param connectionToken parameters
     * @param callback        Callback for success
     */
    public static void registerSms(ConnectionToken connectionToken
            , Callback<Void, Throwable> callback) {
        // The outcome arrives only through callback; Void means success carries no value.
        connectionToken.getProtocol().registerSms(callback);
    }
}
