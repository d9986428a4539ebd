/*
 * Runs a short-lived service that keeps the device awake while message history syncs in the
 * background, then updates notifications for chats with new messages. onCreate takes a partial
 * wake lock, builds the timeout task and registers for bus events. Each onStartCommand restarts
 * the timeout and creates the ServiceBinder once. HistoryMessagesStored events fill a shared
 * message set; HistorySyncCompleteEvent or the timeout, whichever first claims the finishing flag,
 * turns that set into notifications and calls stopService. If serviceBound finds the connection
 * already open, the service stops without notifying.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.events.HistoryMessagesStored;
import com.meltarix.portal.mobilemessenger.library.events.HistorySyncCompleteEvent;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class BackgroundUpdateService extends Service implements ServerCommunication.ServerListener {

    public static final String TAG = "BackgroundUpdate";

    /**
     * Default delay before the timeout task fires: 60 * 1000 = 60,000 ms.
     */
    public static final int DEFAULT_TIMEOUT = 60 * 1000;
    /**
     * Default wait for the binder to bind, 10,000 ms; the public key and profile waits use three
     * times this, 30,000 ms each.
     */
    public static final int DEFAULT_BIND_TIMEOUT = 10 * 1000;

    @Inject
    MessengerSettings messengerSettings;

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    @Inject
    NotificationHelper notificationHelper;

    /**
     * Backed by a ConcurrentHashMap because onEvent adds to it while showUnreadMessages may read
     * it on the async event thread or the handler thread.
     */
    private final Set<ChatMessage> collectedMessages =
            Collections.newSetFromMap(new ConcurrentHashMap<ChatMessage, Boolean>());
    /**
     * Both finishing paths claim this with compareAndSet, so only the first shows notifications
     * and stops; it is never reset in this instance.
     */
    private final AtomicBoolean finishing = new AtomicBoolean(false);
    private final int timeout;
    private final int bindTimeout;
    private Handler handler;
    private Runnable timeoutRunnable;
    private PowerManager.WakeLock wakeLock;

    ServiceBinder binder;

    /**
     * Lets same-package code choose other timeouts; the public no-argument constructor uses the
     * defaults.
     */
    BackgroundUpdateService(int timeout, int bindTimeout) {
        super();
        this.timeout = timeout;
        this.bindTimeout = bindTimeout;
    }

    public BackgroundUpdateService() {
        this(DEFAULT_TIMEOUT, DEFAULT_BIND_TIMEOUT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, "Service created");
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted, so one release frees the lock, and releaseWakeLock may run from
        // both stopService and onDestroy.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!finishing.compareAndSet(false, true)) {
                    return;
                }
                LogUtils.w(TAG, "History sync in background timed out");
                showUnreadMessages();
                stopService();
            }
        };
        // Fields are injected before registering, because event handling reads messengerSettings
        // and databaseConnection.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d(TAG, "Service started");
        // A sticky restart can pass a null intent; for a real one, the wake lock a
        // WakefulBroadcastReceiver took for it is released, since this service holds its own.
        if (intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        // Each start pushes the deadline back: a second start at 40 s moves the timeout to 100 s
        // instead of leaving one pending at 60 s.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeout);
        if (binder == null) {
            binder = new ServiceBinder(this, this);
        }
        return START_STICKY;
    }

    @Override
    public void startedLogin() {
        //not used
    }

    @Override
    public void loggedIn() {
        //not used
    }

    @Override
    public void loggedOut() {
        //not used
    }

    @Override
    public void permanentlyLoggedOut() {
        //not used
    }

    @Override
    public void serviceBound() {
        // If the server connection was already open, the service stops at once without waiting for
        // a sync or notifying.
        if (binder.wasServerCommunicationAlreadyConnected()) {
            LogUtils.d(TAG, "Communications is already online, no need to sync history");
            stopService();
        }
    }

    @Override
    public void serviceUnBound() {
        //not used
    }

    /**
     * Order: stop events, drop the pending timeout, unbind and clear the binder, release the wake
     * lock, then stopSelf; the null check allows a binder already cleared.
     */
    public void stopService() {
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(timeoutRunnable);
        if (binder != null) {
            binder.unbind(this);
            binder = null;
        }
        releaseWakeLock();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "Service destroyed");
        EventBus.getDefault().unregister(this);
        releaseWakeLock();
        super.onDestroy();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Runs on an EventBus background thread, so the blocking waits below stay off the main thread.
     */
    public void onEventAsync(HistorySyncCompleteEvent event) {
        LogUtils.i(TAG, "History sync after push completed");
        if (!finishing.compareAndSet(false, true)) {
            return;
        }
        handler.removeCallbacks(timeoutRunnable);

        try {
            // The extra waits happen only if binding succeeds within bindTimeout; with defaults
            // the worst case is 10 + 30 + 30 = 70 s.
            if (binder.waitToBeBound(bindTimeout)) {
                /* Public Key Requests or Profile requests might still be running after the
                HistorySyncCompleteEvent, so we wait for those to be finished as well. */
                binder.waitForPublicKeyRequestsToFinish(bindTimeout * 3);
                binder.waitForProfileSyncToFinish(bindTimeout * 3);
            }
        } catch (InterruptedException e) {
            // An interrupt only cuts the waiting short; notifications and stopping still follow.
            LogUtils.w(TAG, "Could not wait for PK/profile requests to finish", e);
        }

        showUnreadMessages();

        stopService();
    }

    public void onEvent(final HistoryMessagesStored event) {
        LogUtils.i(TAG, "Synced message stored");
        for (ChatMessage message : event.messages) {
            collectedMessages.add(message);
        }
        int size = event.messages.size();
        LogUtils.d(TAG, size + " messages received from history sync");
    }

    /**
     * Example: two messages from others in chat A and one from the current user in chat B give one
     * updateNotification call, for A. With no stored user ID nothing is notified, and the set is
     * cleared either way.
     */
    private void showUnreadMessages() {
        LogUtils.d(TAG, collectedMessages.size() + " new messages arrive");
        String currentUserJid = messengerSettings.getUserId();
        Set<String> chatNames = new HashSet<>();
        for (final ChatMessage message : collectedMessages) {
            if (currentUserJid != null && !message.getFrom().equals(currentUserJid)) {
                chatNames.add(databaseConnection.loadChat(message.getChatId().longValue()).getName());
            }
        }
        for (String name : chatNames) {
            notificationHelper.updateNotification(name);
        }
        collectedMessages.clear();
    }
}
