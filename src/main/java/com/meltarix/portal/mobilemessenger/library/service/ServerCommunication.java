/*
 * Keeps one connection to the messaging protocol alive and carries the app's messaging, file, room
 * and profile requests over it. The constructor takes a protocol from the provider, registers
 * itself as its listener and sets connectionState from the protocol's current state. connect
 * queues connectSync on a single-thread scheduled executor, and the protocol callbacks connected,
 * loggedIn and disconnected then move the state on. A disconnect either renews the login token or
 * queues a reconnect with exponential back-off. Outgoing messages are stored in SENDING state
 * first and sent on the executor, while file uploads run on a separate executor and a shared id
 * set keeps a message from uploading twice at once.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.ConnectUseCase;
import com.meltarix.portal.mobilemessenger.ConnectionToken;
import com.meltarix.portal.mobilemessenger.DisconnectReason;
import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.LoginUseCase;
import com.meltarix.portal.mobilemessenger.LogoutUseCase;
import com.meltarix.portal.mobilemessenger.ProtocolListener;
import com.meltarix.portal.mobilemessenger.PushTokenUseCase;
import com.meltarix.portal.mobilemessenger.RegisterSmsUseCase;
import com.meltarix.portal.mobilemessenger.SendInvitationUseCase;
import com.meltarix.portal.mobilemessenger.SendMessageUseCase;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeError;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageAcknowledger;
import com.meltarix.portal.mobilemessenger.gateway.profile.ProfileManager;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomsManager;
import com.meltarix.portal.mobilemessenger.gateway.token.RenewRequest;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.analytics.BatchTrackingHelper;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.AddressBookSyncHelper;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.MessageDelivered;
import com.meltarix.portal.mobilemessenger.library.events.AddressBookSyncFailedEvent;
import com.meltarix.portal.mobilemessenger.library.events.AddressBookSyncSuccessfullyFinishedEvent;
import com.meltarix.portal.mobilemessenger.library.events.HistoryMoreMessagesBeforeEvent;
import com.meltarix.portal.mobilemessenger.library.events.InvitationSendingFailedEvent;
import com.meltarix.portal.mobilemessenger.library.events.ReadOnlyModeStateChangedEvent;
import com.meltarix.portal.mobilemessenger.library.events.RefreshTokenStatusEvent;
import com.meltarix.portal.mobilemessenger.library.events.SendFileMessageFailed;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;
import com.meltarix.portal.mobilemessenger.protocol.ProfileUpdateTO;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPProtocolState;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;
import com.meltarix.portal.mobilemessenger.util.BackOffHelper;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Provider;

import org.greenrobot.essentials.collections.LongHashSet;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Protocol events such as connected, loggedIn, disconnected and incoming messages arrive here
 * through ProtocolListener, so connectionState is written both by these callbacks and by tasks on
 * the executor.
 */
public class ServerCommunication implements ProtocolListener {

    /**
     * Passed to the back-off helper as its maximum random offset, so retries that start together
     * do not all fire at the same moment.
     */
    public static final int MAXIMUM_RANDOM_OFFSET_IN_MILLISECONDS = 2000;
    /**
     * Cap on connectionFailures: once the counter reaches 7 it stops growing, so the failure count
     * given to the back-off helper never goes above 7.
     */
    public static final int MAX_EXPONENTIAL_BACK_OFF = 7;
    /**
     * Base timeout in seconds that the back-off helper grows from as connectionFailures rises.
     */
    public final static int RECONNECT_TIMEOUT_IN_SECONDS = 2;
    private final static String LOGTAG = "ServerCommunication";
    /**
     * Local ids (getId, not the protocol message id) of file messages whose upload or send is in
     * progress. The field is static and synchronized, so every instance and thread sees one set.
     * add returns false for an id already present, and sendFileMessages uses that to skip
     * duplicates. Only createSendFileCallback removes ids.
     */
    private final static LongHashSet messageIdsInUpload = LongHashSet.createSynchronized();
    /**
     * Shared with AddressBookSyncHelper.startSyncIfNotRunning so only one contact sync runs at a
     * time, and reset to false by the sync callbacks through compareAndSet.
     */
    private final AtomicBoolean isContactsSyncRunning = new AtomicBoolean();
    /**
     * A copy-on-write list lets listeners be added or removed while a callback on another thread
     * is looping over them.
     */
    private List<ServerListener> serverListeners;

    @Inject
    protected Context context;
    @Inject
    MessengerSettings settings;
    @Inject
    EventBus eventBus;
    @Inject
    FileExchangeUseCase fileExchangeUseCase;
    /**
     * Wraps the protocol for the use-case calls. shutdown sets it to null, so tasks that run later
     * read it fresh or null-check it.
     */
    protected ConnectionToken connectionToken;
    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @Inject
    PrivatePublicKeyEncryption privatePublicKeyEncryption;
    @Inject
    LocalFileHelper localFileHelper;
    @Inject
    NotificationHelper notificationHelper;
    @Inject
    AddressBookConnection addressBookConnection;
    @Inject
    TrackingInfo trackingInfo;
    @Inject
    BatchTrackingHelper batchTrackingHelper;
    @Inject
    MessengerConfig messengerConfig;
    /**
     * Replaced with a new helper on every contact sync.
     */
    protected AddressBookSyncHelper addressBookSyncHelper;
    @MessageDelivered
    @Inject
    MessageAcknowledger messageDeliveredAcknowledger;
    @Inject
    Provider<Protocol> protocolProvider;
    /**
     * Set to false only by shutdown and set back to true by connect. While false, retryConnecting
     * schedules nothing.
     */
    protected boolean retryConnecting = true;
    /**
     * Consecutive failed connection attempts, used for the back-off delay and reset to 0 by
     * loggedIn.
     */
    protected int connectionFailures;
    protected ConnectionState connectionState;
    /**
     * Single-threaded, so connecting, sending text messages and room and profile work run one at a
     * time in submission order.
     */
    private ScheduledExecutorService executorService;
    /**
     * Separate single thread for file uploads, so a long upload does not hold up connection
     * attempts or text messages on the main executor.
     */
    private ExecutorService filesExecutorService;
    private Protocol protocol;
    /**
     * Built once and reused for both immediate and delayed connection attempts.
     */
    private Runnable connectRunnable;
    @Inject
    TokenProvider tokenProvider;
    /**
     * Created lazily by getExecutorServiceScheduler so RxJava work can run on the same single
     * thread.
     */
    private Scheduler executorScheduler;

    /**
     * Steps run in a fixed order: injection must fill protocolProvider and the other fields first,
     * the connect runnable must exist before anything can call connect, and the listener is
     * registered before the protocol state is read.
     */
    public ServerCommunication(LibComponent libComponent) {

        libComponent.inject(this);

        this.executorService = libComponent.getSingleThreadExecutorService();
        filesExecutorService = libComponent.getFileSingleThreadExecutorService();

        serverListeners = new CopyOnWriteArrayList<>();

        initializeRunnables();

        protocol = protocolProvider.get();
        protocol.addProtocolListener(this);

        connectionToken = new ConnectionToken(protocol);

        // Any protocol state other than ONLINE counts as OFFLINE, which is the only state in which
        // connectSync will try to connect.
        if (protocol.getStateId() == XMPPProtocolState.State.ONLINE) {
            connectionState = ConnectionState.CONNECTED;
        } else {
            connectionState = ConnectionState.OFFLINE;
        }

    }

    /**
     * An IOException from connectSync is dropped here. The runnable neither logs it nor
     * reschedules; retries come only through disconnected.
     */
    void initializeRunnables() {
        connectRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    connectSync();
                } catch (IOException e) {
                    // do nothing
                }
            }
        };
    }

    /**
     * Sets retryConnecting back to true, so this also re-enables back-off retries after shutdown.
     * Nothing is queued once the executor has been shut down.
     */
    public void connect() {
        retryConnecting = true;
        if (!executorService.isShutdown()) {
            getExecutorService().submit(connectRunnable);
        }
    }

    /**
     * Starts an immediate attempt; connectSync ignores it unless the state is OFFLINE.
     */
    public void onInternetConnected() {
        LogUtils.d(LOGTAG, "Internet connected, internal state: " + connectionState);
        connect();
    }

    protected ScheduledExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Acts only when OFFLINE, so extra queued attempts made while CONNECTING, CONNECTED or
     * DISCONNECTING do nothing. If the connect fails, disconnected(UNKNOWN) runs; the old state is
     * OFFLINE, so it goes to retryConnecting. With a missing user id or token,
     * LOGIN_ERROR_INVALID_TOKEN is reported while still OFFLINE. That skips the token renewal
     * branch, which needs CONNECTING, and also ends in retryConnecting. Otherwise the login result
     * comes back through loggedIn or disconnected.
     */
    public void connectSync() throws IOException {

        if (connectionState == ConnectionState.OFFLINE) {
            for (ServerListener listener : serverListeners) {
                listener.startedLogin();
            }

            boolean isConnected = ConnectUseCase.connect(protocol, messengerConfig.getDomain(), messengerConfig.getPort());

            String userId = settings.getUserId();
            String token = settings.getToken();
            String deviceResource = settings.getInstallationIdentification();

            if (!isConnected) {
                disconnected(DisconnectReason.UNKNOWN);
            } else if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
                disconnected(DisconnectReason.LOGIN_ERROR_INVALID_TOKEN);
            } else {
                LoginUseCase.login(connectionToken, userId, token, deviceResource);
            }
        }
    }

    /**
     * Runs on the executor. A USER message from a sender with no stored details and a valid jid
     * starts a public key fetch on the io scheduler without waiting for it. An unknown sender of
     * any chat type also starts a contact sync. Pending delivery acknowledgements are then sent
     * and the notification is updated with the chat's name.
     */
    @Override
    public void receivedChatMessage(final ChatMessage message) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                String messageFrom = message.getFrom();
                UserDetails userDetails = databaseConnection.loadUserDetailsForJid(messageFrom);

                if (userDetails == null &&
                        message.getChatType() == ChatMessage.ChatType.USER &&
                        StringUtils.isValidJid(messageFrom)) {
                    LogUtils.d(LOGTAG, "Got a message from an unknown user, will fetch PK for " + messageFrom);
                    // subscribe() with no arguments only starts the fetch; the result is not used
                    // here.
                    fetchCurrentPublicKey(messageFrom).subscribe();
                }

                syncContactsIfSenderUnknown(userDetails);

                messageDeliveredAcknowledger.acknowledgePending(protocol);

                Chat chat = databaseConnection.loadChat(message.getChatId());
                notificationHelper.updateNotification(chat.getName());
            }
        });
    }

    /**
     * Syncs without triggering history but with updateOneToOneChats, so chats with the new sender
     * can be updated once their details arrive.
     */
    private void syncContactsIfSenderUnknown(UserDetails user) {
        if (user == null) {
            syncContacts(false, true);
        }
    }

    /**
     * Group messages only refresh the notification: no key fetch, contact sync or acknowledgement.
     */
    @Override
    public void receivedGroupChatMessage(final ChatMessage message) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                Chat chat = databaseConnection.loadChat(message.getChatId());
                notificationHelper.updateNotification(chat.getName());
            }
        });
    }

    /**
     * CONNECTING marks a connected transport that is still waiting for login. disconnected uses
     * this state to decide whether an invalid token should be renewed.
     */
    @Override
    public void connected() {
        connectionState = ConnectionState.CONNECTING;
    }

    /**
     * Resetting connectionFailures makes the next back-off start from the lowest step again. An
     * IllegalStateException from the pending-message query is logged and tracked instead of
     * rethrown, so SMS registration and the contact sync still run after login.
     */
    @Override
    public void loggedIn() {
        connectionState = ConnectionState.CONNECTED;
        connectionFailures = 0;

        for (ServerListener listener : serverListeners) {
            listener.loggedIn();
        }

        try {
            List<ChatMessage> pendingFiles = databaseConnection.loadMessagesToSend();
            if (!pendingFiles.isEmpty()) {
                UploadService.scheduleUploadOfPendingFiles(context);
            }
        } catch (IllegalStateException e) {
            LogUtils.e(LOGTAG, "Could not send pending messages", e);
            AnalyticsTrackerInstance.trackException(e);
        }

        registerSmsIfRequiredAndTriggerSync();
    }

    /**
     * Registers for SMS once per install, based on the stored flag. On success the flag is saved
     * and contacts sync with history. On error nothing happens, so that login gets no contact sync
     * or history sync; the next loggedIn tries again.
     */
    private void registerSmsIfRequiredAndTriggerSync() {
        if (!settings.isSmsRegistered()) {
            RegisterSmsUseCase.registerSms(connectionToken, new Callback<Void, Throwable>() {
                @Override
                public void onSuccess(Void aVoid) {
                    settings.setSmsRegistered(true);
                    syncContactsAndTriggerHistory(true, false);
                }

                @Override
                public void onError(Throwable throwable) {
                    //do nothing
                }
            });
        } else {
            syncContactsAndTriggerHistory(true, false);
        }
    }

    public void syncContacts(boolean triggerHistory, boolean updateOneToOneChats) {
        syncContactsAndTriggerHistory(triggerHistory, updateOneToOneChats);
    }

    /**
     * Each call builds a new helper, and the shared flag decides whether a sync is already
     * running. Both callbacks clear the flag with compareAndSet; if it was already false they only
     * log. Success posts a sticky event, so subscribers that register later still get it, then
     * triggers history if asked, updates one-to-one chats if asked and records the contact count
     * for tracking. Error posts a sticky failure event and may trigger history, but does not
     * update chats or the count.
     */
    private void syncContactsAndTriggerHistory(final boolean triggerHistory, final boolean updateOneToOneChats) {
        addressBookSyncHelper = new AddressBookSyncHelper(context, databaseConnection, connectionToken, addressBookConnection, trackingInfo);
        addressBookSyncHelper.startSyncIfNotRunning(isContactsSyncRunning, new Callback<Boolean, Boolean>() {
            @Override
            public void onSuccess(Boolean hasPhoneNumbersAndContacts) {
                if (!isContactsSyncRunning.compareAndSet(true, false)) {
                    LogUtils.e(LOGTAG, "Paranoia check #1 failed");
                }

                eventBus.postSticky(new AddressBookSyncSuccessfullyFinishedEvent(hasPhoneNumbersAndContacts));
                if (triggerHistory) {
                    triggerHistorySync();
                }

                //update OneToOneChats after Sync
                if (updateOneToOneChats) {
                    databaseConnection.updateOneToOneChats();
                }

                //update number of Contacts for tracking
                trackingInfo.setNumberOfContacts(databaseConnection.loadUserDetailsWithPhoneNumbers().size());
            }

            @Override
            public void onError(Boolean hasPhoneNumbersAndContacts) {
                if (!isContactsSyncRunning.compareAndSet(true, false)) {
                    LogUtils.e(LOGTAG, "Paranoia check #1 failed");
                }

                eventBus.postSticky(new AddressBookSyncFailedEvent(hasPhoneNumbersAndContacts));
                if (triggerHistory) {
                    triggerHistorySync();
                }
            }
        });
    }

    /**
     * The old state is read before the state becomes OFFLINE, because every branch below depends
     * on it. Only a login rejected for an invalid token while CONNECTING starts token renewal. Any
     * other reason queues a retry unless the disconnect was requested through disconnect
     * (DISCONNECTING). Listeners get loggedOut only when a logged-in session ends. Renewal runs
     * asynchronously, so the listener and failed-message steps below run right away in that branch
     * too.
     */
    @Override
    public void disconnected(DisconnectReason disconnectReason) {

        ConnectionState oldState = connectionState;
        connectionState = ConnectionState.OFFLINE;
        if (oldState == ConnectionState.CONNECTING && disconnectReason == DisconnectReason.LOGIN_ERROR_INVALID_TOKEN) {
            String refreshToken = settings.getRefreshToken();
            String appId = settings.getBrand();
            String userId = settings.getUserId();
            // Without refresh token, brand and user id nothing can be renewed, so the app switches
            // to read-only mode. The early return skips the listener notification and the
            // failed-message step.
            if (refreshToken == null || appId == null || userId == null) {
                LogUtils.e(LOGTAG, "Insufficient data to refresh token, logging out...");
                settings.setReadOnlyMode(true);
                eventBus.post(new ReadOnlyModeStateChangedEvent(true));
                return;
            } else {
                RenewRequest renewRequest = new RenewRequest(refreshToken, appId);
                // Success stores both new tokens, leaves read-only mode and reconnects. The
                // no-argument onError is treated as a passing problem and retried with back-off.
                // An HTTP error retries unless finallyLoggedOut is set; then a disabled user goes
                // to read-only mode and any other reason wipes all local data.
                tokenProvider.renewTokens(renewRequest, new TokenProvider.TokenResultCallback() {

                    @Override
                    public void onSuccess(TokenResult tokenResult) {
                        settings.setToken(tokenResult.getLoginToken());
                        settings.setRefreshToken(tokenResult.getRefreshToken());
                        settings.setReadOnlyMode(false);
                        eventBus.post(new ReadOnlyModeStateChangedEvent(false));
                        eventBus.post(new RefreshTokenStatusEvent(false, false));
                        connect();
                    }

                    @Override
                    public void onError() {
                        retryConnecting();
                    }

                    @Override
                    public void onError(int httpResponseCode, String reasonString, boolean finallyLoggedOut) {
                        eventBus.post(new RefreshTokenStatusEvent(true, finallyLoggedOut));
                        if (finallyLoggedOut) {
                            if (TokenProvider.PERMANENT_ERROR_USER_DISABLED.equals(reasonString)) {
                                settings.setReadOnlyMode(true);
                                eventBus.post(new ReadOnlyModeStateChangedEvent(true));
                            } else {
                                logoutPermanently();
                            }
                        } else {
                            retryConnecting();
                        }
                    }
                });
            }
        } else if (oldState != ConnectionState.DISCONNECTING) {
            retryConnecting();
        }

        // Only a session that had reached CONNECTED reports loggedOut, so a failed connect or
        // login attempt does not notify listeners.
        if (oldState == ConnectionState.CONNECTED) {
            for (ServerListener listener : serverListeners) {
                listener.loggedOut();
            }
        }
        // Text messages still in SENDING can no longer be confirmed once the connection drops, so
        // they are marked FAILED.
        setAllSendingMessagesToFailed();
    }

    /**
     * Data is wiped and the process exit is scheduled before listeners hear permanentlyLoggedOut.
     */
    private void logoutPermanently() {
        LogUtils.i(LOGTAG, "Permanent logout");
        deleteAllDataAndExitProcess();

        for (ServerListener listener : serverListeners) {
            listener.permanentlyLoggedOut();
        }
    }

    /**
     * Advances the failure count on every call, up to the cap. Example: after nine straight
     * failures the count stays at 7, so the helper gets the same inputs and the delay stops
     * growing.
     */
    protected long getMillisecondsUntilNextConnectionAttempt() {
        if (connectionFailures < MAX_EXPONENTIAL_BACK_OFF) {
            connectionFailures++;
        }

        return BackOffHelper.getExponentialBackOffValueInMillis(RECONNECT_TIMEOUT_IN_SECONDS, connectionFailures, MAXIMUM_RANDOM_OFFSET_IN_MILLISECONDS);
    }

    /**
     * The failure count advances even when retryConnecting is false and nothing is scheduled. A
     * RejectedExecutionException from an executor that has been shut down is swallowed.
     */
    protected void retryConnecting() {
        try {
            long delay = getMillisecondsUntilNextConnectionAttempt();

            if (retryConnecting) {
                getExecutorService().schedule(connectRunnable, delay, TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException e) {
            // this may happen, do nothing
        }
    }

    /**
     * Copies the token so a later shutdown that nulls the field does not affect the queued task.
     * DISCONNECTING is set inside the task, just before logout, so if logout leads to a
     * disconnected callback, that callback skips retryConnecting.
     */
    public void disconnect() {
        final ConnectionToken finalConnectionToken = connectionToken;
        if (finalConnectionToken != null) {
            getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    connectionState = ConnectionState.DISCONNECTING;
                    LogoutUseCase.logout(finalConnectionToken);
                }
            });
        } else {
            Log.w(LOGTAG, "No token, cannot disconnect");
        }
    }

    /**
     * Stops reconnecting and detaches from the protocol.
     */
    public void shutdown() {
        // After this, methods that null-check protocol or connectionToken skip their work or
        // report an error, and no further reconnects are scheduled.
        retryConnecting = false;
        protocol.removeProtocolListener(this);
        protocol = null;
        connectionToken = null;
    }

    /**
     * Does nothing if no user id is stored. FILE messages keep their state here; their failures
     * are handled in createSendFileCallback.
     */
    private void setAllSendingMessagesToFailed() {
        String userId = settings.getUserId();
        if (userId != null) {
            List<ChatMessage> unsentMessages = databaseConnection.loadSendingOutgoingMessages(userId);
            for (ChatMessage message : unsentMessages) {
                if (message.getType() != ChatMessage.Type.FILE) {
                    setMessageToFailed(message);
                }
            }
        }
    }

    /**
     * The message is stored in SENDING state on the caller's thread before any network work, so it
     * shows up at once; sending follows on the executor.
     */
    public void sendMessageToGroup(final String groupName, final String message) {
        final ChatMessage chatMessage = createChatMessage(groupName, message, ChatMessage.Type.TEXT
                , ChatMessage.ChatType.GROUP);
        getDatabaseConnection().storeGroupMessage(groupName, chatMessage);

        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                sendMessageToGroupSync(groupName, chatMessage);
            }
        });
    }

    /**
     * Resends only messages with no archive id. A message that has one is treated as delivered and
     * only logged. Otherwise it gets a new message id before it is sent again.
     */
    public void retrySendMessageToGroup(final String to, final ChatMessage message) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {

                if (message.getArchiveId() == null) {
                    initializeMessageForResending(message);
                    sendMessageToGroupSync(to, message);
                } else {
                    Log.w(LOGTAG, "Trying to resend successfully delivered message");
                }
            }
        });
    }

    /**
     * A message id is required, because it identifies the message to the server. IOException and
     * GeneralSecurityException mark the message FAILED; other runtime exceptions are not caught
     * here.
     */
    public void sendMessageToGroupSync(String to, ChatMessage message) {
        if (message.getMessageId() == null) {
            throw new IllegalArgumentException("ChatMessage without messageId is not allowed");
        }
        RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
        try {
            roomsManager.sendMessage(to, message);
        } catch (IOException | GeneralSecurityException e) {
            setMessageToFailed(message);
        }
    }

    /**
     * Stores the message on the caller's thread and sends it on the executor, so sends keep their
     * submission order.
     */
    public void sendMessage(final String to, final String message) {

        LogUtils.d(LOGTAG, "Submitting message to sent to " + to + "...");

        final ChatMessage chatMessage = createChatMessage(to, message, ChatMessage.Type.TEXT
                , ChatMessage.ChatType.USER);
        getDatabaseConnection().storeMessage(to, chatMessage);

        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                sendMessageSync(to, chatMessage);
            }
        });
    }

    public void retrySendMessage(final String to, final ChatMessage message) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // when we know this message was delivered don't initialise it for resending
                if (message.getArchiveId() == null) {
                    initializeMessageForResending(message);
                    sendMessageSync(to, message);
                } else {
                    Log.w(LOGTAG, "Trying to resend successfully delivered message");
                }
            }
        });
    }

    /**
     * Every exception marks the message FAILED. Only exceptions outside the no-connection and I/O
     * cases are reported to analytics and logged as errors.
     */
    void sendMessageSync(String to, ChatMessage message) {
        if (message.getMessageId() == null) {
            throw new IllegalArgumentException("ChatMessage without messageId is not allowed");
        }

        try {
            LogUtils.d(LOGTAG, "Sending message to " + to + "...");

            SendMessageUseCase.sendMessage(connectionToken, message.getMessageId(), to, message.getMessage(), null);

            LogUtils.d(LOGTAG, "Sent message to " + to);
        } catch (NoConnectionException e) {
            setMessageToFailed(message);
            LogUtils.d(LOGTAG, "Cannot send message: no internet connection");
        } catch (IOException e) {
            setMessageToFailed(message);
            LogUtils.d(LOGTAG, "Cannot send message", e);
        } catch (Exception e) {
            setMessageToFailed(message);
            AnalyticsTrackerInstance.trackException(e);
            LogUtils.e(LOGTAG, "Cannot send message", e);
        }
    }

    /**
     * Creates and stores a new invitation message; the ChatMessage overload below resends an
     * existing message without storing it or giving it a new id.
     */
    public void sendInvite(final String to, final String message) {
        final ChatMessage chatMessage = createChatMessage(to, message, ChatMessage.Type.TEXT,
                ChatMessage.ChatType.USER);
        getDatabaseConnection().storeMessage(to, chatMessage);

        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                sendInviteSync(to, chatMessage);
            }
        });
    }

    public void sendInvite(final String to, final ChatMessage message) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                sendInviteSync(to, message);
            }
        });
    }

    /**
     * The outcome comes back through the callback: success marks the message SENT. An
     * INVALID_PHONE_NUMBER error leaves it in SENDING rather than FAILED, and any other error
     * marks it FAILED. Every error posts an InvitationSendingFailedEvent with the message id and
     * text. An IOException from starting the send marks it FAILED without posting an event.
     */
    public void sendInviteSync(final String to, final ChatMessage message) {
        if (message.getMessageId() == null) {
            throw new IllegalArgumentException("ChatMessage without messageId is not allowed");
        }

        try {
            Callback<Void, InvitationError> callback = new Callback<Void, InvitationError>() {
                @Override
                public void onSuccess(Void aVoid) {
                    databaseConnection.setMessageToState(message, ChatMessage.State.SENT);
                }

                @Override
                public void onError(InvitationError error) {
                    if (error.type == InvitationError.Type.INVALID_PHONE_NUMBER) {
                        databaseConnection.setMessageToState(message, ChatMessage.State.SENDING);
                    } else {
                        setMessageToFailed(message);
                    }
                    eventBus.post(new InvitationSendingFailedEvent(message.getMessageId(), message.getMessage(), error));
                }
            };
            SendInvitationUseCase.sendInvitation(connectionToken, message.getMessageId(), to, message.getMessage()
                    , callback);
        } catch (IOException e) {
            setMessageToFailed(message);
            Log.e(LOGTAG, "IOException on sendInviteSync\u2026", e);
        }
    }

    /**
     * A new message id makes the resend a new message to the server. The SENDING state and the new
     * id are saved before sending, and the recipient is filled in from the chat when a chat id is
     * known.
     */
    private void initializeMessageForResending(ChatMessage message) {
        message.setState(ChatMessage.State.SENDING);
        message.setMessageId(SendMessageUseCase.generateUniqueMessageID(connectionToken));
        databaseConnection.updateMessage(message);
        if (message.getChatId() != null) {
            databaseConnection.initRecipientFromChat(message);
        }
    }

    /**
     * Every new outgoing message starts here with a unique id, the current time, the stored user
     * id as sender and SENDING state.
     */
    private ChatMessage createChatMessage(String to, String message, ChatMessage.Type type,
                                          ChatMessage.ChatType chatType) {
        ChatMessage messageObject = new ChatMessage();
        messageObject.setMessageId(SendMessageUseCase.generateUniqueMessageID(connectionToken));
        messageObject.setTime(System.currentTimeMillis());
        messageObject.setFrom(settings.getUserId());
        messageObject.setTo(to);
        messageObject.setMessage(message);
        messageObject.setState(ChatMessage.State.SENDING);
        messageObject.setType(type);
        messageObject.setChatType(chatType);
        return messageObject;
    }

    /**
     * Every file gets a new file id before the message is stored. Only USER and GROUP chat types
     * are stored; any other type throws after the ids are assigned and before anything is saved.
     * The message body is a fixed marker text and the files travel on the message. Upload is not
     * started here.
     */
    public ChatMessage storeFilesToUpload(List<XFile> files, String to, ChatMessage.FileMediaType fileMediaType,
                                          ChatMessage.ChatType chatType) {

        for (XFile file : files) {
            file.setFileId(FileExchangeUseCase.generateUniqueFileID(connectionToken));
        }

        ChatMessage messageObject = createChatMessage(to, "FILE_MESSAGE_BODY", ChatMessage.Type.FILE, chatType);

        messageObject.setFileMediaType(fileMediaType);
        messageObject.setFiles(files);

        if (ChatMessage.ChatType.USER == chatType) {
            getDatabaseConnection().storeMessage(to, messageObject);
        } else if (ChatMessage.ChatType.GROUP == chatType) {
            getDatabaseConnection().storeGroupMessage(to, messageObject);

        } else {
            throw new IllegalArgumentException("Unexpected chat type " + chatType);
        }

        return messageObject;
    }

    /**
     * Every loaded message goes through sendFileMessages, so messages already uploading are
     * skipped.
     */
    public void sendPendingFileMessages() {
        List<ChatMessage> messages = databaseConnection.loadMessagesToSend();
        LogUtils.d(LOGTAG, "Pending file messages to send: " + messages.size());
        sendFileMessages(messages);
    }

    /**
     * A message without a local id or recipient throws and stops the loop, leaving later messages
     * in the list untouched. The shared id set lets only one upload per message run at a time.
     * Messages whose files are already uploaded go straight to the protocol. Others are uploaded
     * on the file executor, where the callback's onSuccess only clears the in-upload mark.
     */
    public void sendFileMessages(List<ChatMessage> messages) {

        for (final ChatMessage messageFile : messages) {
            if (messageFile.getId() == null) {
                throw new IllegalArgumentException("ChatMessage has no ID");
            }
            if (messageFile.getTo() == null) {
                throw new IllegalArgumentException("ChatMessage has no recipient");
            }

            if (messageIdsInUpload.add(messageFile.getId())) {
                final Callback<List<XFile>, Throwable> callback = createSendFileCallback(messageFile);

                if (messageFile.filesUploaded()) {
                    // files are already uploaded: just send the ChatMessage
                    LogUtils.d(LOGTAG, "Files already uploaded for " + messageFile.getId());
                    sendXMPPFileMessageAsync(messageFile, callback);
                } else {
                    filesExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The token is checked when the task runs, not when it is queued,
                            // because shutdown may have cleared it in between. The error path also
                            // frees the id so the message can be retried.
                            if (connectionToken == null) {
                                callback.onError(new NoConnectionException("connectionToken was null"));
                            } else {
                                fileExchangeUseCase.uploadFiles(connectionToken, messageFile, callback);
                            }
                        }
                    });
                }
            } else {
                LogUtils.d(LOGTAG, "Already uploading: " + messageFile.getId());
            }
        }
    }

    /**
     * GROUP messages are sent through the rooms plugin on the main executor. USER messages go to
     * the protocol together with the callback, and any other chat type throws. Any exception here,
     * including a missing token, goes to callback.onError, which marks the message FAILED and
     * clears its in-upload mark.
     */
    void sendXMPPFileMessageAsync(final ChatMessage messageFile, final Callback<List<XFile>, Throwable> callback) {
        try {
            if (connectionToken == null) {
                throw new NoConnectionException("connectionToken was null");
            }
            if (messageFile.getChatType() == ChatMessage.ChatType.GROUP) {
                final RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            roomsManager.sendFileMessage(messageFile.getTo(), messageFile.getFileMediaType(),
                                    messageFile.getFiles(), messageFile.getMessageId());
                            callback.onSuccess(messageFile.getFiles());
                        } catch (Exception exception) {
                            callback.onError(exception);
                        }
                    }
                });
            } else if (messageFile.getChatType() == ChatMessage.ChatType.USER) {
                connectionToken.getProtocol().sendXMPPFileMessage(messageFile, messageFile.getFiles(), callback);
            } else {
                throw new IllegalArgumentException("Unknown message ChatType: " + messageFile.getChatType());
            }
        } catch (Exception ex) {
            callback.onError(ex);
        }
    }

    /**
     * Runs on the caller's thread: a message with an archive id counts as delivered and is only
     * logged. Otherwise it is saved with a new id and SENDING state before being queued again.
     */
    public void retrySendFileMessages(ChatMessage message) {

        if (message.getArchiveId() == null) {
            initializeMessageForResending(message);
            sendFileMessage(message);
        } else {
            Log.w(LOGTAG, "Trying to resend successfully delivered message");
        }
    }

    /**
     * The state is checked on the file executor when the task runs, so a message whose in-memory
     * state changed from SENDING after queuing is not sent.
     */
    public void sendFileMessage(final ChatMessage message) {
        filesExecutorService.submit(new Runnable() {
            @Override
            public void run() {

                if (message.getState() == ChatMessage.State.SENDING) {
                    sendFileMessages(Collections.singletonList(message));
                }
            }
        });
    }


    /**
     * Both results remove the id from the in-upload set, so the message can be sent again later.
     * Failures post SendFileMessageFailed on the default EventBus, not the injected one, and mark
     * the message FAILED.
     */
    private Callback<List<XFile>, Throwable> createSendFileCallback(final ChatMessage messageFile) {
        return new Callback<List<XFile>, Throwable>() {

            @Override
            public void onSuccess(List<XFile> files) {
                messageIdsInUpload.remove(messageFile.getId());
            }

            @Override
            public void onError(Throwable throwable) {
                messageIdsInUpload.remove(messageFile.getId());
                EventBus.getDefault().post(new SendFileMessageFailed());
                setMessageToFailed(messageFile);

                boolean logStack = true;
                Log.w(LOGTAG, "Sending file failed", logStack ? throwable : null);
            }

        };
    }

    /**
     * A local copy keeps the null check and the call on the same token even if shutdown runs in
     * between. Without a token the callback gets a NETWORK error at once, with 0 for both numbers.
     */
    public void downloadFile(String from, XFile file, final FileExchangeCallback<XFile> callback) {
        ConnectionToken connectionToken = this.connectionToken;
        if (connectionToken != null) {
            fileExchangeUseCase.downloadFile(connectionToken, from, file, callback);
        } else {
            FileExchangeError error = new FileExchangeError(FileExchangeError.Kind.NETWORK, 0,
                    new Exception("No connection"), 0L);
            callback.onError(error);
        }
    }


    private void setMessageToFailed(ChatMessage chatMessage) {
        databaseConnection.setMessageToState(chatMessage, ChatMessage.State.FAILED);
    }

    public void removeCommunicationListener(ServerListener listener) {
        serverListeners.remove(listener);
    }

    /**
     * Null listeners are ignored. A new listener is brought up to date with the current state:
     * while CONNECTING it gets startedLogin, and once CONNECTED it gets startedLogin and then
     * loggedIn.
     */
    public void addCommunicationListener(ServerListener listener) {
        if (listener != null) {
            serverListeners.add(listener);
            if (connectionState == ConnectionState.CONNECTING ||
                    connectionState == ConnectionState.CONNECTED) {
                listener.startedLogin();
            }
            if (connectionState == ConnectionState.CONNECTED) {
                listener.loggedIn();
            }
        }
    }

    /**
     * Passes the current token through unchanged, even if shutdown has cleared it.
     */
    public void registerPushToken(String gcmId, String appVersionName, PushTokenListener pushTokenListener) {
        PushTokenUseCase.registerPushToken(connectionToken, gcmId, appVersionName, pushTokenListener);
    }

    public DatabaseConnection<CursorLoader, Cursor> getDatabaseConnection() {
        return databaseConnection;
    }

    /**
     * Does nothing if shutdown cleared the protocol or the history plugin is missing. The result
     * goes to the default EventBus as either the number of new messages or the exception.
     */
    public void requestHistoryMessagesBefore(String chatId, String chatType, String archiveRef, int maxCount) {
        if (protocol != null) {
            HistoryManager historyManager = protocol.getPlugin(HistoryManager.class);
            if (historyManager != null) {
                historyManager.requestMessagesBefore(chatId, chatType, archiveRef, maxCount, new Callback<Integer, Exception>() {
                    @Override
                    public void onSuccess(Integer newMessageCount) {
                        EventBus.getDefault().post(new HistoryMoreMessagesBeforeEvent(newMessageCount.intValue()));
                    }

                    @Override
                    public void onError(Exception e) {
                        EventBus.getDefault().post(new HistoryMoreMessagesBeforeEvent(e));
                    }
                });
            }
        }
    }

    /**
     * Only the protocol is null-checked here, not the plugin.
     */
    public void triggerHistorySync() {
        if (protocol != null) {
            HistoryManager historyManager = protocol.getPlugin(HistoryManager.class);
            historyManager.triggerHistorySync();
        }
    }

    /**
     * Returns false when the protocol is gone or decryption throws IOException or
     * GeneralSecurityException; otherwise it returns what the key plugin returns.
     */
    public boolean checkDecryptMessage(ChatMessage message) {
        if (protocol != null) {
            KeyblockManager keyblockManager = protocol.getPlugin(KeyblockManager.class);
            try {
                return keyblockManager.checkDecryptMessage(message);
            } catch (IOException | GeneralSecurityException e) {
                Log.w(LOGTAG, "Could not decrypt message " + message.getId(), e);
            }
        }
        return false;
    }

    /**
     * Same pattern as checkDecryptMessage: false when there is no protocol or the check throws.
     */
    public boolean checkDecryptFileType(List<XFile> files) {
        if (protocol != null) {
            KeyblockManager keyblockManager = protocol.getPlugin(KeyblockManager.class);
            try {
                return keyblockManager.checkDecryptFileType(files);
            } catch (IOException | GeneralSecurityException e) {
                Log.w(LOGTAG, "Could not decrypt file type", e);
            }
        }
        return false;
    }

    /**
     * The timeout is passed to the key plugin. Without a protocol this returns false at once.
     */
    public boolean waitForPublicKeyRequestsToFinish(int maxWaitTimeMs) throws InterruptedException {
        boolean keyblockRequestsHaveFinished = false;
        if (protocol != null) {
            KeyblockManager keyblockManager = protocol.getPlugin(KeyblockManager.class);
            keyblockRequestsHaveFinished = keyblockManager.waitForPublicKeyRequestsToFinish(maxWaitTimeMs);
        }
        return keyblockRequestsHaveFinished;
    }

    /**
     * Returns false at once without a protocol; otherwise it returns the profile plugin's result
     * for the given timeout.
     */
    public boolean waitForProfileSyncToFinish(int maxWaitTimeMs) throws InterruptedException {
        boolean profilesHaveBeenSynced = false;
        if (protocol != null) {
            ProfileManager profileManager = protocol.getPlugin(ProfileManager.class);
            profilesHaveBeenSynced = profileManager.waitForSyncToFinish(maxWaitTimeMs);
        }
        return profilesHaveBeenSynced;
    }

    /**
     * Queued on the executor with no callback, so the caller gets no result or error.
     */
    public void updateRoom(final String roomId) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                roomsManager.updateRoom(roomId);
            }
        });
    }

    public void getRoomName(final String roomId, final Callback<String, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                try {
                    String roomName = roomsManager.getRoomName(roomId);
                    callback.onSuccess(roomName);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Only onSuccess is called here; the member list comes straight from the rooms plugin.
     */
    public void getRoomMembers(final String roomId, final Callback<List<String>, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                List<String> members = roomsManager.getRoomMembers(roomId);
                callback.onSuccess(members);
            }
        });
    }

    /**
     * Membership means the stored user id appears in the room's member list.
     */
    public void isCurrentUserRoomMember(final String roomId, final Callback<Boolean, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                List<String> members = roomsManager.getRoomMembers(roomId);
                callback.onSuccess(members.contains(settings.getUserId()));
            }
        });
    }

    /**
     * The first entry of the member list counts as the owner. Example: members [me, bob] gives
     * true, [bob, me] gives false, and an empty list gives false without touching index 0.
     */
    public void isCurrentUserRoomOwner(final String roomId, final Callback<Boolean, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                List<String> members = roomsManager.getRoomMembers(roomId);
                callback.onSuccess(members.size() > 0 && members.get(0).equals(settings.getUserId()));
            }
        });
    }

    /**
     * The room gets a random UUID as its id, and the id the rooms plugin returns is used to load
     * the local chat. The title is set only for a non-empty name. The participant count is the
     * added members plus the creator, so three jids give 4. Invitations are queued as further
     * tasks on this single-thread executor, so they run after this task finishes. An IOException
     * anywhere goes to onError.
     */
    public void createRoom(final String roomName, final List<String> memberJids, final List<String> inviteePhoneNumbers, final Callback<Chat, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                String roomId = UUID.randomUUID().toString();
                try {
                    String newGroupId = roomsManager.createRoom(roomId, roomName);
                    Chat newGroup = databaseConnection.loadChat(newGroupId, Chat.TYPE_GROUP, true);
                    if (!TextUtils.isEmpty(roomName)) {
                        newGroup.setTitle(roomName);
                    }
                    roomsManager.addMembersToRoom(roomId, memberJids);
                    // added members plus the creator
                    newGroup.setNumOfParticipants(memberJids.size() + 1);
                    databaseConnection.updateChat(newGroup);
                    inviteUsersToRoom(inviteePhoneNumbers);
                    callback.onSuccess(newGroup);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Each phone number gets its own stored and queued invitation with the same localized text.
     */
    private void inviteUsersToRoom(List<String> inviteePhoneNumbers) {
        String invitationMessage = context.getString(R.string.room_invitation_message);
        for (String phoneNumber : inviteePhoneNumbers) {
            sendInvite(phoneNumber, invitationMessage);
        }
    }

    /**
     * The callback gets null on success, or the IOException from the rooms plugin.
     */
    public void changeRoomName(final String roomId, final String newName, final Callback<Void, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                try {
                    roomsManager.changeRoomName(roomId, newName);
                    callback.onSuccess(null);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        });
    }

    public void addRoomMembers(final String roomId, final List<String> memberIds, final Callback<Void, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                try {
                    roomsManager.addMembersToRoom(roomId, memberIds);
                    callback.onSuccess(null);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        });
    }

    public void leaveRoom(final String roomId, final Callback<Void, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                try {
                    roomsManager.leaveRoom(roomId);
                    callback.onSuccess(null);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Wraps the single member in a list, because the plugin removes members in batches.
     */
    public void kickRoomMember(final String roomId, final String memberId, final Callback<Void, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                RoomsManager roomsManager = connectionToken.getProtocol().getPlugin(RoomsManager.class);
                try {
                    roomsManager.removeRoomMembers(roomId, Collections.singletonList(memberId));
                    callback.onSuccess(null);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        });
    }

    protected ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Runs on the executor. An id without "@" reports false without any network call. Otherwise
     * the profile is downloaded, and a null profile also reports false.
     */
    public void syncUserProfile(final String userId, final Callback<Boolean, Throwable> callback) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                if (!userId.contains("@")) {
                    callback.onSuccess(false);
                } else {
                    ProfileManager profileManager = connectionToken.getProtocol().getPlugin(ProfileManager.class);
                    try {
                        Profile profile = profileManager.downloadProfile(userId);
                        callback.onSuccess(profile != null);
                    } catch (IOException e) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Builds one update holding all three fields; the narrower methods below set only the field
     * they change.
     */
    public Observable<Profile> updateProfile(byte[] picture, String status, String nickname) {
        ProfileUpdateTO updateTO = ProfileUpdateTO.UpdateBuilder.create(settings.getUserId())
                .updatePicture(picture)
                .updateStatus(status)
                .updateNickname(nickname)
                .build();

        return updateProfile(Observable.just(updateTO));
    }

    public Observable<Profile> updateProfileNickname(String nickname) {
        ProfileUpdateTO updateTO = ProfileUpdateTO.UpdateBuilder.create(settings.getUserId())
                .updateNickname(nickname)
                .build();

        return updateProfile(Observable.just(updateTO));
    }

    public Observable<Profile> updateProfileStatus(String status) {
        ProfileUpdateTO updateTO = ProfileUpdateTO.UpdateBuilder.create(settings.getUserId())
                .updateStatus(status)
                .build();

        return updateProfile(Observable.just(updateTO));
    }

    public Observable<Profile> updateProfilePicture(byte[] picture) {
        ProfileUpdateTO updateTO = ProfileUpdateTO.UpdateBuilder.create(settings.getUserId())
                .updatePicture(picture)
                .build();

        return updateProfile(Observable.just(updateTO));
    }

    public Observable<Profile> clearProfilePicture() {
        ProfileUpdateTO updateTO = ProfileUpdateTO.UpdateBuilder.create(settings.getUserId())
                .clearPicture()
                .build();

        return updateProfile(Observable.just(updateTO));
    }

    /**
     * Nothing runs until the caller subscribes. subscribeOn moves the plugin call onto the
     * single-thread executor, so profile updates keep their order with the other queued work. The
     * token is read at that time, and an IOException is passed on as the observable's error.
     */
    Observable<Profile> updateProfile(Observable<ProfileUpdateTO> updateObservable) {
        return updateObservable.flatMap(new Func1<ProfileUpdateTO, Observable<Profile>>() {
            @Override
            public Observable<Profile> call(ProfileUpdateTO updateTO) {
                ProfileManager profileManager = connectionToken.getProtocol().getPlugin(ProfileManager.class);
                try {
                    return Observable.just(profileManager.updateProfile(updateTO));
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        }).subscribeOn(getExecutorServiceScheduler());
    }

    /**
     * Runs on the io scheduler rather than the executor, so a key fetch started from
     * receivedChatMessage does not wait behind that same task. Exceptions from the plugin reach
     * the subscriber as errors.
     */
    Observable<PublicKey> fetchCurrentPublicKey(final String jid) {
        return Observable.fromCallable(new Callable<PublicKey>() {
            @Override
            public PublicKey call() throws Exception {
                KeyblockManager keyblockManager = connectionToken.getProtocol().getPlugin(KeyblockManager.class);
                return keyblockManager.getOrRequestCurrentPublicKey(jid, true);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Wraps the executor lazily, so every caller gets the same scheduler and Rx work shares the
     * executor's single thread.
     */
    public Scheduler getExecutorServiceScheduler() {
        if (executorScheduler == null) {
            executorScheduler = Schedulers.from(getExecutorService());
        }
        return executorScheduler;
    }

    /**
     * Static so it can run without an instance. Files, database, key pair and settings are cleared
     * first, then the messenger module is disabled and tracking data is dropped.
     */
    public static void deleteAllData(LocalFileHelper localFileHelper, DatabaseConnection<CursorLoader, Cursor> databaseConnection
            , MessengerSettings settings, PrivatePublicKeyEncryption privatePublicKeyEncryption
            , TrackingInfo trackingInfo, BatchTrackingHelper batchTrackingHelper) {

        localFileHelper.deleteAllFiles();
        databaseConnection.dropAllData();
        privatePublicKeyEncryption.deletePrivatePublicKeyPair();
        settings.clearAll();

        MessengerModule.INSTANCE.setModuleEnabled(MessengerModule.INSTANCE.getLibComponent().getApplicationContext(), false);

        trackingInfo.clear();
        batchTrackingHelper.clearBatchedUrl();
    }

    /**
     * After the wipe and a long toast, System.exit runs 500 ms later through a Handler on the
     * calling thread's Looper.
     */
    @Deprecated
    void deleteAllDataAndExitProcess() {
        deleteAllData(localFileHelper, databaseConnection, settings, privatePublicKeyEncryption, trackingInfo, batchTrackingHelper);

        Toast.makeText(
                context.getApplicationContext(),
                R.string.deleteAllDataAndExit,
                Toast.LENGTH_LONG).show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                System.exit(0);
            }
        }, 500);
    }

    /**
     * OFFLINE is the only state in which connectSync acts, CONNECTING lets disconnected spot a
     * rejected login, and DISCONNECTING keeps disconnected from scheduling a retry.
     */
    protected enum ConnectionState {
        OFFLINE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Callbacks for connection changes, made from the protocol callbacks or on registration;
     * serviceBound and serviceUnBound are not called by this class.
     */
    public interface ServerListener {

        void startedLogin();

        void loggedIn();

        void loggedOut();

        void permanentlyLoggedOut();

        void serviceBound();

        void serviceUnBound();
    }

    /**
     * Empty implementations, so a subclass overrides only the callbacks it needs.
     */
    public static class SimpleServerListener implements ServerListener {
        @Override
        public void startedLogin() {
        }

        @Override
        public void loggedIn() {
        }

        @Override
        public void loggedOut() {
        }

        @Override
        public void permanentlyLoggedOut() {
        }

        @Override
        public void serviceBound() {
        }

        @Override
        public void serviceUnBound() {
        }

    }

}
