/*
 * Gives fragments a service connection and a connectivity hook that live from resume to pause.
 * onResume creates a ServiceBinder for the hosting activity when none is held, and registers a
 * receiver for connectivity broadcasts. onPause undoes both. When a broadcast arrives while a
 * network is connected, the current binder is told through onInternetConnected. The ServerListener
 * callbacks keep serviceBound and serviceBinder in step, and a permanent logout is passed on as an
 * event on the default EventBus.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.PermanentLogoutEvent;

import de.greenrobot.event.EventBus;

/**
 * A fragment base class that listens to the associated service, binds it on
 * resume and unbinds it on pause, and forwards connectivity changes to it.
 */
public abstract class BoundFragment extends Fragment implements ServerCommunication.ServerListener {

    /** log tag */
    private static final String LOGTAG = BoundFragment.class.getSimpleName();

    /**
     * Null between onPause and the next onResume, so the receiver and onPause check it before use.
     */
    protected ServiceBinder serviceBinder;
    /**
     * Set true only by the serviceBound callback; cleared in onPause and serviceUnBound.
     */
    protected boolean serviceBound;

    private IntentFilter connIntentFilter;
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts also report lost connections, so only a connected active network triggers
            // the callback.
            if (isNetworkAvailable(context)) {
                if (serviceBinder != null) {
                    serviceBinder.onInternetConnected();
                }
            }
        }

        private boolean isNetworkAvailable(final Context context) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no default network, hence the null
            // check before isConnected.
            return networkInfo != null && networkInfo.isConnected();
        }
    };

    /**
     * Tracks registration so that onPause never unregisters a receiver that was never registered,
     * which would throw IllegalArgumentException.
     */
    private boolean isNetworkChangeReceiverRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here so that it exists before the first onResume registers the receiver with it.
        connIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reuses a binder still held from an earlier resume instead of creating a second one.
        if (getServiceBinder() == null) {
            serviceBinder = new ServiceBinder(getContextFromActivity(), this);
        }
        FragmentActivity activity = getActivity();

        if (null != activity && !isNetworkChangeReceiverRegistered) {   // guard against multiple registrations
            activity.registerReceiver(networkChangeReceiver, connIntentFilter);
            isNetworkChangeReceiverRegistered = true;
        }
    }

    /**
     * Returns null when the fragment is detached. The same source supplies the context both for
     * creating the binder and for unbinding it.
     */
    Context getContextFromActivity() {
        return getActivity();
    }

    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();

        if (null != activity && isNetworkChangeReceiverRegistered) {
            activity.unregisterReceiver(networkChangeReceiver);
            isNetworkChangeReceiverRegistered = false;
        }

        // Cleared before the null check so the flag is false even when no binder is held.
        serviceBound = false;
        if (serviceBinder != null) {
            LogUtils.d(LOGTAG, "BoundFragment -> Unbinding Service…");
            serviceBinder.unbind(getContextFromActivity());
            // Runs after unbind, so an override of serviceUnBound sees the connection already
            // released; it also nulls the binder and the flag.
            serviceUnBound();
            serviceBinder = null;
        }

        // Called last, after the receiver and the binder have been released.
        super.onPause();
    }

    public ServiceBinder getServiceBinder() {
        return serviceBinder;
    }

    /** @inheritDoc */
    @Override
    public void serviceBound() {
        serviceBinder = getServiceBinder();
        serviceBound = true;
    }

    /** @inheritDoc */
    @Override
    public void startedLogin() {
        // NOP
    }

    /** @inheritDoc */
    @Override
    public void loggedIn() {
        // NOP
    }

    /** @inheritDoc */
    @Override
    public void loggedOut() {

    }

    /** @inheritDoc */
    @Override
    public void serviceUnBound() {
        serviceBound = false;
        serviceBinder = null;
    }

    /** @inheritDoc */
    @Override
    public void permanentlyLoggedOut() {
        // Posts to the default bus, so only subscribers registered there receive the logout.
        EventBus.getDefault().post(new PermanentLogoutEvent());
    }


}
