/*
 * Client-side handle to BackgroundService: each ServiceBinder starts and binds the service. Once
 * Android delivers the binder, it keeps the ServerCommunication inside, registers its listener and
 * asks it to connect. A static instance counter in BackgroundService, a static single-thread
 * scheduler and a pending future shared by every binder together decide when the service may go.
 * The last unbind schedules a stopService call two seconds later, and the next connection cancels
 * it. Most public methods forward straight to ServerCommunication after checkServerCommunication,
 * so callers must wait for serviceBound or waitToBeBound first.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import rx.Observable;

public class ServiceBinder implements ServiceConnection {

    //time to kill service after last instance has been destroyed
    private static final long KILL_TIMEOUT = 2000;
    private static final String LOGTAG = "ServiceBinder";

    /**
     * Kept so that StopServiceDelayedRunnable can stop the service through the same context that
     * started it.
     */
    private final Context givenContext;
    /**
     * Null before onServiceConnected and again after onServiceDisconnected;
     * checkServerCommunication and the null checks below depend on that.
     */
    protected ServerCommunication serverCommunication;
    protected ServerCommunication.ServerListener serverListener;
    /**
     * Snapshot taken once per connection, before connect() is called, so true means the server
     * link was already CONNECTED when this binder attached.
     */
    private boolean serverCommunicationAlreadyConnected;

    //Shared by all binders
    static ScheduledExecutorService executorService;
    /**
     * Static so that a binder connecting later can cancel a stop scheduled by a different binder's
     * unbind. Only one pending stop is tracked, and a new schedule overwrites the reference.
     */
    static ScheduledFuture scheduledFuture;

    public ServiceBinder(Context context, ServerCommunication.ServerListener serverListener) {
        this.serverListener = serverListener;
        LogUtils.d(LOGTAG, "creating binder from " + (serverListener == null ? null : serverListener.toString()));
        this.givenContext = context;

        // Created by the first binder and reused by all later ones; being single-threaded,
        // scheduled stops run one at a time.
        if(executorService == null) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }

        // Counted before binding. unbind decrements the same counter through isLastServiceUnbound,
        // and the two must stay paired or the count never reaches zero, or reaches it too early.
        final int instances = BackgroundService.getInstanceCount().incrementAndGet();
        LogUtils.d(LOGTAG, "new instance started… instances running: " + instances);

        Intent serviceIntent = new Intent(context, BackgroundService.class);
        // Starting as well as binding keeps the service alive after every client unbinds, which is
        // why an explicit delayed stopService is needed. BIND_AUTO_CREATE creates the service if
        // it is not running yet.
        context.startService(serviceIntent);
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context) {
        // Android's unbindService throws IllegalArgumentException for a connection that is not
        // bound, so unbind is meant to be called once per binder.
        context.unbindService(this);

        if(serverCommunication != null) {
            if(serverListener != null) {
                serverCommunication.removeCommunicationListener(serverListener);
            }
        }

        LogUtils.d(LOGTAG, "unbind service…");
        // Decrements the counter as a side effect. Example: with two binders the count is 2; the
        // first unbind leaves 1 and only logs, and the second reaches 0 and schedules the stop for
        // KILL_TIMEOUT, 2000 ms later.
        if (isLastServiceUnbound()) {
            LogUtils.i(LOGTAG, "isLastServiceUnbound :)");
            LogUtils.i(LOGTAG, "posting StopService…runnable…");

            scheduledFuture = executorService.schedule(new StopServiceDelayedRunnable(), KILL_TIMEOUT, TimeUnit.MILLISECONDS);
        } else {
            LogUtils.w(LOGTAG, "last service not unbound…");
        }
    }

    /**
     * Not a pure check: every call decrements the shared counter, so it must run exactly once per
     * unbind.
     */
    boolean isLastServiceUnbound() {
        final int runningInstances = BackgroundService.getInstanceCount().decrementAndGet();
        LogUtils.d(LOGTAG, "instances running: " + runningInstances);
        boolean isLastService = runningInstances == 0;

        return isLastService;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // A null binder, or one from another service, fails here rather than at the cast below.
        if (!(service instanceof BackgroundService.ServerCommunicationBinder)) {
            throw new IllegalArgumentException("[ServiceBinder] called with unknown Binder: " +
                    (service != null ? service.getClass() : null));
        }

        final BackgroundService.ServerCommunicationBinder binder = (BackgroundService.ServerCommunicationBinder) service;
        serverCommunication = binder.getServerCommunication();
        if(serverCommunication != null) {
            serverCommunicationAlreadyConnected = serverCommunication.getConnectionState() == ServerCommunication.ConnectionState.CONNECTED;
            serverCommunication.addCommunicationListener(serverListener);
            // The listener hears serviceBound and waiting threads wake before connect() is called.
            // A caller woken from waitToBeBound may therefore still see a state other than
            // CONNECTED.
            notifyServiceBound();
            // Synchronized on this because waitToBeBound waits on the same monitor; notifyAll
            // without holding it would throw IllegalMonitorStateException.
            synchronized (ServiceBinder.this) {
                notifyAll();
            }
		    /* Connect to server */
            serverCommunication.connect();
            // Cancels a stop that the last unbind scheduled within the previous two seconds,
            // keeping the service for this new client. cancel(true) also interrupts the runnable
            // if it has already started.
            if(scheduledFuture != null) {
                scheduledFuture.cancel(true);
                scheduledFuture = null;
            }

            LogUtils.d(LOGTAG, "Service connected… && removing callbacks from handler…");
        } else {
            LogUtils.w(LOGTAG, "Service connected, but serverCommunication is null");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Android calls this when the connection to the service is lost, not on unbind. Dropping
        // the reference makes later forwarded calls throw IllegalStateException until the next
        // onServiceConnected.
        notifyServiceUnBound();
        LogUtils.d(LOGTAG, "onServiceDisconnected…");
        if(serverCommunication != null) {
            serverCommunication.disconnect();
            serverCommunication = null;
        }
    }

    public boolean isLoggedIn() {
        // False both while unbound and while bound but not yet CONNECTED.
        return serverCommunication != null && serverCommunication.getConnectionState() == ServerCommunication.ConnectionState.CONNECTED;
    }

    public void onInternetConnected() {
        if(serverCommunication != null) {
            serverCommunication.onInternetConnected();
        }
    }

    protected void notifyServiceBound() {
        if(serverListener != null) {
            serverListener.serviceBound();
        }
    }

    protected void notifyServiceUnBound() {
        if(serverListener != null) {
            serverListener.serviceUnBound();
        }
    }

    /**
     * Moves the registration from the old listener to the new one. Before binding, the listener is
     * only stored and is registered in onServiceConnected. Passing null unregisters the current
     * listener without adding another.
     */
    public void setServerListener(ServerCommunication.ServerListener serverListener) {
        if(serverCommunication != null) {
            if(this.serverListener != null) {
                serverCommunication.removeCommunicationListener(this.serverListener);
            }
        }
        this.serverListener = serverListener;
        if(serverCommunication != null) {
            if(serverListener != null) {
                serverCommunication.addCommunicationListener(serverListener);
            }
        }
    }

    /**
     * Like the forwarding methods below, this throws IllegalStateException until
     * onServiceConnected has set serverCommunication; arguments pass through unchanged.
     */
    public void sendMessage(String userId, String message) {
        checkServerCommunication();
        serverCommunication.sendMessage(userId, message);
    }

    public void sendPendingFileMessages() {
        checkServerCommunication();
        serverCommunication.sendPendingFileMessages();
    }

    public void retrySendMessage(String userId, ChatMessage message) {
        checkServerCommunication();
        serverCommunication.retrySendMessage(userId, message);
    }

    public void sendMessageToGroup(String to, String message) {
        checkServerCommunication();
        serverCommunication.sendMessageToGroup(to, message);
    }

    public void retrySendMessageToGroup(String to, ChatMessage message) {
        checkServerCommunication();
        serverCommunication.retrySendMessageToGroup(to, message);
    }

    /**
     * Returns whatever ChatMessage ServerCommunication builds for the stored files.
     */
    public ChatMessage storeFilesToUpload(List<XFile> sendXFiles, String chatId, ChatMessage.FileMediaType fileMediaType, ChatMessage.ChatType chatType) {
        checkServerCommunication();
        return serverCommunication.storeFilesToUpload(sendXFiles, chatId, fileMediaType, chatType);
    }

    public void retrySendFileMessage(ChatMessage message) {
        checkServerCommunication();
        serverCommunication.retrySendFileMessages(message);
    }

    public void sendInvite(String number, String message) {
        checkServerCommunication();
        serverCommunication.sendInvite(number, message);
    }

    public void sendInvite(String number, ChatMessage message) {
        checkServerCommunication();
        serverCommunication.sendInvite(number, message);
    }

    public DatabaseConnection<CursorLoader, Cursor> getDatabaseConnection() {
        checkServerCommunication();
        return serverCommunication.getDatabaseConnection();
    }

    public void sendPushToken(String token, String application, PushTokenListener pushTokenListener) {
        checkServerCommunication();
        serverCommunication.registerPushToken(token, application, pushTokenListener);
    }

    public boolean hasServerCommunication() {
        return serverCommunication != null;
    }

    public boolean wasServerCommunicationAlreadyConnected() {
        return serverCommunicationAlreadyConnected;
    }

    protected void checkServerCommunication() {
        if(serverCommunication == null) {
            throw new IllegalStateException("[ServiceBinder] calling methods on an unbound service binder. Wait for the bound callback.");
        }
    }

    /**
     * Returns at once when already bound; otherwise it waits once, up to timeout ms, for the
     * notifyAll in onServiceConnected. A timeout of 0 makes Object.wait block until notified, and
     * a negative one throws IllegalArgumentException. An interrupt ends the wait and is not
     * rethrown.
     */
    public synchronized boolean waitToBeBound(int timeout) {
        if(serverCommunication == null) {
            LogUtils.d(LOGTAG, "Waiting to be bound");
            try {
                this.wait(timeout);
            } catch (InterruptedException ignored) {

            }
        }
        // Re-read after waking, since a timeout, interrupt or spurious wakeup can leave it null.
        boolean isBound = serverCommunication != null;
        LogUtils.d(LOGTAG, "Waiting to be bound returns " + isBound);
        return isBound;
    }

    /**
     * Goes through getDatabaseConnection, so it too throws IllegalStateException while unbound.
     */
    public void unblockUser(String jid) {
        getDatabaseConnection().unblockUser(jid);
    }

    public void blockUser(String jid) {
        // The user is blocked first. The chat of type Chat.TYPE_USER for that id is deleted only
        // when loadChat finds one, so blocking someone with no chat changes nothing else.
        getDatabaseConnection().blockUser(jid);
        //Perhaps, there was a chat with this person in which case we might want to delete it too
        if(getDatabaseConnection().loadChat(jid,
                Chat.TYPE_USER
                ,false) != null) {
            getDatabaseConnection().deleteChat(jid);
        }
    }

    public void triggerContactsSync() {
        checkServerCommunication();
        serverCommunication.syncContacts(true, true);
    }

    public void triggerHistorySync() {
        checkServerCommunication();
        serverCommunication.triggerHistorySync();
    }

    public boolean checkDecryptMessage(ChatMessage chatMessage) {
        checkServerCommunication();
        return serverCommunication.checkDecryptMessage(chatMessage);
    }

    public boolean checkDecryptFileType(List<XFile> xFiles) {
        checkServerCommunication();
        return serverCommunication.checkDecryptFileType(xFiles);
    }

    /**
     * InterruptedException from the underlying wait reaches the caller, unlike in waitToBeBound.
     */
    public boolean waitForPublicKeyRequestsToFinish(int timeout) throws InterruptedException {
        checkServerCommunication();
        return serverCommunication.waitForPublicKeyRequestsToFinish(timeout);
    }

    public boolean waitForProfileSyncToFinish(int timeout) throws InterruptedException {
        checkServerCommunication();
        return serverCommunication.waitForProfileSyncToFinish(timeout);
    }

    public void downloadFile(String from, XFile xFile, FileExchangeCallback<XFile> callback) {
        checkServerCommunication();
        serverCommunication.downloadFile(from, xFile, callback);
    }

    public void requestHistoryMessagesBefore(String recipient, String type, String messageId, int maxResults) {
        checkServerCommunication();
        serverCommunication.requestHistoryMessagesBefore(recipient, type, messageId, maxResults);
    }

    public void updateRoom(String roomId) {
        checkServerCommunication();
        serverCommunication.updateRoom(roomId);
    }

    public void getRoomName(String roomId, Callback<String, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.getRoomName(roomId, callback);
    }

    public void getRoomMembers(String roomId, Callback<List<String>, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.getRoomMembers(roomId, callback);
    }

    public void isCurrentUserRoomMember(String roomId, Callback<Boolean, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.isCurrentUserRoomMember(roomId, callback);
    }

    public void isCurrentUserRoomOwner(String roomId, Callback<Boolean, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.isCurrentUserRoomOwner(roomId, callback);
    }

    public void createRoom(String roomName,
                           List<String> roomMemberUserIds,
                           List<String> roomInvitees,
                           Callback<Chat, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.createRoom(roomName, roomMemberUserIds, roomInvitees, callback);
    }

    public void changeRoomName(String roomId,
                               String roomName,
                               Callback<Void, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.changeRoomName(roomId, roomName, callback);
    }

    public void addRoomMembers(String roomId,
                               List<String> newMembers,
                               Callback<Void, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.addRoomMembers(roomId, newMembers, callback);
    }

    public void leaveRoom(String roomId, Callback<Void, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.leaveRoom(roomId, callback);
    }

    public void kickRoomMember(String roomId,
                               String kickedMember,
                               Callback<Void, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.kickRoomMember(roomId, kickedMember, callback);
    }

    public void syncUserProfile(String jid, Callback<Boolean, Throwable> callback) {
        checkServerCommunication();
        serverCommunication.syncUserProfile(jid, callback);
    }

    public Observable<Profile> updateProfilePicture(byte[] pngPicture) {
        checkServerCommunication();
        return serverCommunication.updateProfilePicture(pngPicture);
    }

    public Observable<Profile> clearProfilePicture() {
        checkServerCommunication();
        return serverCommunication.clearProfilePicture();
    }

    public Observable<PublicKey> fetchCurrentPublicKey(String userId) {
        checkServerCommunication();
        return serverCommunication.fetchCurrentPublicKey(userId);
    }

    /**
     * Runs on the shared scheduler thread KILL_TIMEOUT ms after the last unbind, unless
     * onServiceConnected cancels it first. As an inner class it uses the givenContext of the
     * binder that scheduled it.
     */
    protected class StopServiceDelayedRunnable implements Runnable {

        @Override
        public void run() {
            LogUtils.i(LOGTAG, "StopServiceDelayedRunnable -> No active sessions… killing service…");
            final Intent serviceIntent = new Intent(givenContext, BackgroundService.class);
            givenContext.stopService(serviceIntent);
        }
    }
}
