package com.meltarix.portal.mobilemessenger.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the messenger's ServerCommunication (the XMPP session) alive while screens use it. Screens
 * reach it through ServiceBinder, which counts its users in getInstanceCount() and stops this
 * service when the last one is gone.
 */
public class BackgroundService extends Service {

    private static final String LOGTAG = "BackgroundService";

    /**
     * Number of live ServiceBinder instances, shared by the whole process.
     */
    private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger();

    private final IBinder binder = new ServerCommunicationBinder();
    private ServerCommunication serverCommunication;

    public static AtomicInteger getInstanceCount() {
        return INSTANCE_COUNT;
    }

    /**
     * Handed to ServiceBinder on bind; gives it this service's ServerCommunication.
     */
    public class ServerCommunicationBinder extends Binder {
        public ServerCommunication getServerCommunication() {
            return serverCommunication;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(LOGTAG, "Service created");
        serverCommunication = new ServerCommunication(MessengerModule.INSTANCE.getLibComponent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after being killed, so the session comes back on its own.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LogUtils.d(LOGTAG, "Service destroyed");
        if (serverCommunication != null) {
            serverCommunication.disconnect();
            serverCommunication.shutdown();
            serverCommunication = null;
        }
        super.onDestroy();
    }
}
