package com.meltarix.portal.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes the Authenticator to the system's AccountManager (action
 * android.accounts.AccountAuthenticator, described by xml/authenticator).
 */
public final class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
