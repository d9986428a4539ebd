/*
 * One-shot push token registration: a fresh ServiceBinder is bound on the application context. Its
 * listener waits for loggedIn, sends the token, unbinds, and then reports success or failure to
 * the optional caller listener. The binder is released in both outcomes, so the service can be
 * stopped after its delay once no other binder holds it.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;

public class ServiceBinderHelper {

    private static final String LOGTAG = "ServiceBinderHelper";

    /**
     * Binds a {@link ServiceBinder} and registers the push token on the server once logged in.
     * @param pushListener notified about the registration result, may be null
     */
    public void connectAndSendPushToken(final Context context, final String token, final String application, final PushTokenListener pushListener) {

        // The same context object is used for binding and for the later unbind, which Android
        // requires of unbindService.
        final Context applicationContext = context.getApplicationContext();
        final ServiceBinder binder = getServiceBinder(applicationContext);
        final ServerCommunication.ServerListener serverListener = getServerListener(token, application, pushListener, applicationContext, binder);
        // setServerListener registers directly if the service is already bound and otherwise
        // stores the listener for onServiceConnected, so either timing works.
        binder.setServerListener(serverListener);
    }

    protected ServerCommunication.ServerListener getServerListener(final String token, final String application, final PushTokenListener pushListener, final Context applicationContext, final ServiceBinder binder) {
        return new ServerCommunication.SimpleServerListener() {
            @Override
            public void loggedIn() {
                binder.sendPushToken(token, application, new PushTokenListener() {
                    @Override
                    public void registerPushTokenSuccess() {
                        LogUtils.i(LOGTAG, "Success Registering on Server");
                        // Unbinding comes before the caller's callback, so the caller is notified
                        // only after this binder has released the service.
                        binder.unbind(applicationContext);
                        if (pushListener != null) pushListener.registerPushTokenSuccess();
                    }

                    @Override
                    public void registerPushTokenError(boolean problemWithToken) {
                        LogUtils.e(LOGTAG, "Error Registering on Server problem with the token?: " + problemWithToken);
                        binder.unbind(applicationContext);
                        if (pushListener != null) pushListener.registerPushTokenError(problemWithToken);
                    }
                });
            }
        };
    }

    /**
     * Protected so a subclass can supply another binder; the listener is null because
     * connectAndSendPushToken sets it right afterwards.
     */
    protected ServiceBinder getServiceBinder(final Context applicationContext) {
        return new ServiceBinder(applicationContext, null);
    }
}
