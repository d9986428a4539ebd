/*
 * Builds and wires the messenger library's dependencies: each method constructs one object from
 * others passed in as parameters, and @Singleton and @Named mark which instances are shared and
 * which variant is meant. The constructor captures the application context, a raw private
 * SharedPreferences file and an optional pin-lock fragment class. Those raw preferences seed the
 * CryptoHelper, which the wrapped preferences, the SQLCipher database and file storage then
 * receive. getDatabase loads native libraries before opening the database and recreates the file
 * when it can no longer be opened. getProtocol assembles the XMPP state machine and attaches its
 * keyblock, profile, rooms, history and chat-message plugins.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.getkeepsafe.relinker.ReLinker;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;
import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.Fragments;
import com.meltarix.portal.android.lib.moduleintegrator.module.Push;
import com.meltarix.portal.android.lib.moduleintegrator.module.Settings;
import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.crypto.MessengerEncryption;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.OnCurrentUserChanged;
import com.meltarix.portal.mobilemessenger.gateway.connection.TCPConnectionFactory;
import com.meltarix.portal.mobilemessenger.gateway.contacts.AndroidAddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.AndroidEncryptedDataManager;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.ECDHCryptoLib;
import com.meltarix.portal.mobilemessenger.gateway.crypto.LocalStorageKeyHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.DataManager;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.gateway.data.SQLiteDatabase;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.JavaFileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryBackend;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.history.HistorySynchronizer;
import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageAcknowledger;
import com.meltarix.portal.mobilemessenger.gateway.profile.ProfileBackend;
import com.meltarix.portal.mobilemessenger.gateway.profile.ProfileManager;
import com.meltarix.portal.mobilemessenger.gateway.profile.ProfilePictureStorage;
import com.meltarix.portal.mobilemessenger.gateway.profiles.AndroidProfilePictureStorage;
import com.meltarix.portal.mobilemessenger.gateway.registration.JavaRegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomsBackend;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomsManager;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomsManagerImpl;
import com.meltarix.portal.mobilemessenger.gateway.token.JavaTokenProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.analytics.BackgroundManager;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainHttp;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerFragments;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerLibSettings;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerPush;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.configuration.PushRegistrationInfoHolder;
import com.meltarix.portal.mobilemessenger.library.configuration.SharedPreferencesHolder;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.MessageDelivered;
import com.meltarix.portal.mobilemessenger.library.manager.AndroidHistorySynchronizer;
import com.meltarix.portal.mobilemessenger.library.manager.AndroidRegistrationListener;
import com.meltarix.portal.mobilemessenger.library.manager.AndroidRegistrationManager;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.messaging.MessageDeliveredAcknowledger;
import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockManagerFragment;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinderHelper;
import com.meltarix.portal.mobilemessenger.library.utils.AndroidRoomTextsUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;
import com.meltarix.portal.mobilemessenger.library.utils.DefaultClock;
import com.meltarix.portal.mobilemessenger.library.utils.DismissedNotificationsKeeper;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPChatMessageProcessor;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPHistoryBackend;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPKeyblockBackend;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPProfileBackend;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPStateMachine;

import de.greenrobot.dao.database.EncryptedDatabase;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.net.ssl.HostnameVerifier;

/**
 * Holds only the values that no other method here can supply (context, raw preferences, pin-lock
 * class) plus two flags and one cached object; all other state lives in the objects its methods
 * return.
 */
public class LibModule {
    /**
     * Matched as a substring anywhere in an exception's cause chain by isPermanentDbFileProblem;
     * only a message containing this text lets getDatabase delete and recreate the database file.
     */
    private static final String EX_MSG_DB_FILE_PERMANENT_PROBLEM = "file is encrypted or is not a database";

    /**
     * Passed as the debug flag into most components built here, including the tracker client, data
     * manager, protocol and providers; since it is a constant false, all of them are created with
     * debugging off.
     */
    private static final boolean DEBUG = false;

    /**
     * Fluent alternative to the protected constructors; each setter returns the builder so calls
     * chain, and calling a setter twice keeps the last value.
     */
    @SuppressWarnings("CheckReturnValue")
    public static class Builder {
        private Context context;
        private Class<? extends BasePinLockManagerFragment> pinLockManagerFragmentClass;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPinLockManagerFragmentClass(Class<? extends BasePinLockManagerFragment> pinLockManagerFragmentClass) {
            this.pinLockManagerFragmentClass = pinLockManagerFragmentClass;
            return this;
        }

        /**
         * A context must have been set: the constructor immediately calls getApplicationContext on
         * it, so building without one throws a NullPointerException. The pin-lock class may stay
         * null, and providePinLockManagerClass then falls back to the base fragment.
         */
        public LibModule build() {
            return new LibModule(context, pinLockManagerFragmentClass);
        }
    }

    /**
     * Creates a fresh OkHttpClient for the tracker rather than sharing one. The unqualified
     * ExecutorService parameter resolves to getExecutorService's pool, not to any of the named
     * executors.
     */
    @Singleton
    @SuppressWarnings("resource")
    public BrainTracker getBrainTracker(Context context, BackgroundManager backgroundManager, MessengerSettings messengerSettings,
                                        TrackingInfo trackingInfo, ExecutorService executorService, Clock clock) {
        final BrainHttp.BrainOkHttp httpClient = new BrainHttp.BrainOkHttp(new OkHttpClient(), DEBUG);
        return new BrainTracker(context, httpClient, backgroundManager, messengerSettings, trackingInfo, executorService, clock);
    }

    /**
     * One thread, so tasks submitted under this name run one at a time in submission order, and
     * callers may schedule them with delays.
     */
    @Singleton
    @Named("BasicThreadExecutor")
    public ScheduledExecutorService getSingleThreadExecutorService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Singleton
    @Named("CachedExecutor")
    public ExecutorService getCachedExecutorService() {
        return Executors.newCachedThreadPool();
    }

    /**
     * Also a single-thread scheduled executor but exposed only as ExecutorService; file work
     * queued here is serialised on a thread separate from the BasicThreadExecutor's.
     */
    @Singleton
    @Named("FileThreadExecutor")
    public ExecutorService getFileSingleThreadExecutorService() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Singleton
    public ExecutorService getExecutorService() {
        return Executors.newCachedThreadPool();
    }

    /**
     * Same as passing a null pin-lock class, which providePinLockManagerClass later replaces with
     * the base fragment.
     */
    protected LibModule(Context context) {
        this(context, null);
    }

    protected LibModule(Context context, Class<? extends BasePinLockManagerFragment> pinLockManagerClass) {
        this.applicationContext = context.getApplicationContext();
        // Opened directly, not through the graph, because getCryptoHelper needs these preferences
        // while the wrapped preferences from getSharedPreferences need the CryptoHelper; taking
        // the raw file here avoids that cycle.
        this.rawPreferences = applicationContext.getSharedPreferences(SharedPreferencesHolder.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        this.pinLockManagerClass = pinLockManagerClass;
    }

    /**
     * The single DataManager shared as DatabaseConnection across the graph; it works through the
     * shared DaoSession and reports changes through DataNotification.
     */
    @Singleton
    public DatabaseConnection<CursorLoader, Cursor> getDb(Context context, DaoSession daoSession, DataNotification notifications) {
        return new DataManager(context, daoSession, notifications, DEBUG);
    }

    /**
     * One session over the encrypted database; because it is a singleton, DataManager and
     * AndroidEncryptedDataManager both work on this same session.
     */
    @Singleton
    public DaoSession getDaoSession(SQLiteDatabase db) {
        return new DaoMaster(db).newSession();
    }

    @Singleton
    public EncryptedDataManager getEncryptedDataManager(DaoSession daoSession) {
        return new AndroidEncryptedDataManager(daoSession);
    }

    @Singleton
    public DataNotification getDataNotification(Context context, EventBus bus) {
        return new DataNotification(context, bus);
    }

    @Singleton
    public TokenProvider getTokenProvider(MessengerSettings settings, MessengerConfig messengerConfig) {
        // The REST URL and the installation id are read once, when this singleton is built, so a
        // later change to either is not seen by the provider.
        return new JavaTokenProvider(messengerConfig.getRestUrl(), settings.getInstallationIdentification(), DEBUG);
    }

    @Singleton
    public RegistrationManager getRegistrationManager(Context context, RegistrationProvider backend, SharedPreferences prefs,
                                                      TokenProvider tokenProvider, MessengerSettings settings, EventBus bus) {
        // The listener is built here from settings and the bus rather than injected, so no other
        // binding can replace the listener this manager receives.
        final RegistrationManager.Listener listener = new AndroidRegistrationListener(settings, bus);

        return new AndroidRegistrationManager(context, backend, prefs, listener, tokenProvider, DEBUG);
    }

    /**
     * Order matters: the state machine is built first because every backend takes it, and
     * KeyblockManager and ProfileManager must exist before RoomsManagerImpl, which receives both.
     * Plugins are added in the order keyblock, profile, rooms, history, chat-message processor.
     * The user id is read from settings once here, so the rooms manager keeps the id current when
     * this singleton was first built.
     */
    @Singleton
    public Protocol getProtocol(final Context context,
                                final ConnectionFactory connectionFactory,
                                final HostnameVerifier hostnameVerifier,
                                final DatabaseConnection<CursorLoader, Cursor> dbc,
                                final DynamicDataProvider dynamicDataProvider,
                                final EncryptedDataManager encryptedDataManager,
                                final AddressBookConnection addressBookConnection,
                                final HistorySynchronizer historySynchronizer,
                                final FileExchangeProvider fileExchange,
                                final MessengerSettings messengerSettings,
                                final MessengerEncryption encryption,
                                final Directories directories,
                                @MessageDelivered final MessageAcknowledger messageAcknowledger,
                                final @Named("CachedExecutor") ExecutorService threadPool) {
        final XMPPStateMachine protocol = new XMPPStateMachine(
                connectionFactory,
                hostnameVerifier,
                dbc,
                addressBookConnection,
                fileExchange,
                encryption,
                DEBUG);

        final XMPPKeyblockBackend publicKeyBackend = new XMPPKeyblockBackend(
                protocol,
                messengerSettings);

        // The same instance is registered as a plugin, passed to the rooms manager and used by the
        // sync callback below, so keyblock handling and pending decryption share one state.
        final KeyblockManager keyblockManager = new KeyblockManager(
                dbc,
                encryptedDataManager,
                publicKeyBackend,
                encryption,
                DEBUG);
        protocol.addPlugin(keyblockManager);

        final ProfileBackend profileBackend = new XMPPProfileBackend(protocol);
        // Profile pictures are stored under the host's directories with Uri as the storage handle;
        // ProfileManager receives the CachedExecutor pool injected into this method.
        ProfilePictureStorage<Uri> profilePictureStorage = new AndroidProfilePictureStorage(directories);
        final ProfileManager profileManager = new ProfileManager(profileBackend, dbc, profilePictureStorage, threadPool, DEBUG);
        protocol.addPlugin(profileManager);

        final RoomsBackend roomsBackend = new RoomsBackend(protocol);
        final AndroidRoomTextsUtils roomTextsUtils = new AndroidRoomTextsUtils(context, messengerSettings, dynamicDataProvider);
        final RoomsManager roomsManager = new RoomsManagerImpl(
                roomsBackend,
                roomTextsUtils,
                dbc,
                keyblockManager,
                profileManager,
                messengerSettings.getUserId(),
                DEBUG);
        protocol.addPlugin(roomsManager);

        final HistoryBackend historyBackend = new XMPPHistoryBackend(protocol, messengerSettings);
        // Handed to HistoryManager. When it runs it refreshes rooms, then decrypts pending
        // messages, then acknowledges pending deliveries over this protocol, always using the same
        // manager instances that are registered as plugins.
        final Runnable fullSyncDoneRunnable = new Runnable() {
            @Override
            public void run() {
                roomsManager.updateRooms();
                keyblockManager.decryptAllPendingMessages();
                messageAcknowledger.acknowledgePending(protocol);
            }
        };
        final HistoryManager historyManager = new HistoryManager(
                historyBackend,
                historySynchronizer,
                fullSyncDoneRunnable,
                DEBUG);
        protocol.addPlugin(historyManager);

        // Registered last, after the history plugin, and works on the same database connection as
        // the other plugins.
        final XMPPChatMessageProcessor plugin = new XMPPChatMessageProcessor(protocol, dbc);
        protocol.addPlugin(plugin);

        return protocol;
    }

    public AddressBookConnection getAddressBookConnection(final Context context) {
        return new AndroidAddressBookConnection(context);
    }

    /**
     * The require_xmpps_port boolean resource decides the TCP factory's port requirement, so a
     * build can change it through resources without changing code.
     */
    public ConnectionFactory getConnectionFactory(final Context context, final HostnameVerifier hostnameVerifier) {
        return new TCPConnectionFactory(hostnameVerifier, context.getResources().getBoolean(R.bool.require_xmpps_port));
    }

    /**
     * OkHttp's standard hostname verifier; the same object reaches both the TCP connection factory
     * and the XMPP state machine.
     */
    public HostnameVerifier provideHostnameVerifier() {
        return OkHostnameVerifier.INSTANCE;
    }

    /**
     * Unscoped, so the synchronizer the protocol's HistoryManager receives is built for that
     * injection over the shared database connection.
     */
    public HistorySynchronizer getHistorySynchronizer(final DatabaseConnection<CursorLoader, Cursor> dbc) {
        return new AndroidHistorySynchronizer(dbc, DEBUG);
    }

    /**
     * Package-private, unlike its neighbours. Downloads go to the cached-files directory and
     * uploads come from the regular-files directory; both paths and the installation id are
     * resolved once, at creation.
     */
    @Singleton
    FileExchangeProvider getFileExchangeProvider(final LocalFileHelper localFileHelper,
                                                 final MessengerSettings messengerSettings,
                                                 final CryptoHelper cryptoHelper,
                                                 final DatabaseConnection<CursorLoader, Cursor> dbc) {
        final String installationIdentification = messengerSettings.getInstallationIdentification();
        final File downloadDirectory = localFileHelper.getDirectoryCachedFiles();
        final File uploadDirectory = localFileHelper.getDirectoryRegularFiles();
        return new JavaFileExchangeProvider(installationIdentification, downloadDirectory, uploadDirectory, cryptoHelper, dbc, DEBUG);
    }

    @Singleton
    public SharedPreferences getSharedPreferences(Context context, CryptoHelper cryptoHelper) {
        // These wrapped preferences, not rawPreferences, are what the registration manager,
        // MessengerSettings and PushRegistrationInfoHolder receive.
        return SharedPreferencesHolder.getSharedPreferences(context, cryptoHelper);
    }

    @Singleton
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Singleton
    public MessengerConfig getMessengerConfig(final Context context) {
        return new MessengerConfig(context);
    }

    @Singleton
    public MessengerSettings getMessengerSettings(
            final Context context,
            final SharedPreferences prefs,
            final MessengerConfig messengerConfig,
            final Provider<SQLiteDatabase> databaseProvider) {
        // The callback below fetches the database through a Provider only when the current user
        // changes, so building the settings does not itself open the database.
        final MessengerSettings messengerSettings = new MessengerSettings(context, prefs, messengerConfig);

        // refresh the chat list view whenever the current user changes
        OnCurrentUserChanged chatListCurrentUserChanged = new OnCurrentUserChanged() {
            @Override
            public void onCurrentUserChanged(final String currentUserJid) {
                Database.updateChatListView((de.greenrobot.dao.database.Database) databaseProvider.get(), currentUserJid);
            }
        };
        messengerSettings.addOnCurrentUserChangedCallback(chatListCurrentUserChanged);

        // Set only after the callback is attached; until this singleton has been built once,
        // isMessengerSettingsInitialized reports false, so callers can check without forcing
        // creation.
        messengerSettingsInitialized = true;

        return messengerSettings;
    }

    /**
     * Unscoped, so the flag is read at each injection; a consumer created before the settings
     * exist receives false and keeps that value.
     */
    @Named("messengerSettingsInitialized")
    public boolean isMessengerSettingsInitialized() {
        return messengerSettingsInitialized;
    }

    @Singleton
    public RegistrationProvider getRegistrationProvider(Context context, MessengerSettings messengerSettings) {
        // The registration URLs come from string resources so each build can set its own; all four
        // are filled in on the Urls holder before the provider is constructed.
        final JavaRegistrationProvider.Urls urls = new JavaRegistrationProvider.Urls();

        urls.serverUrlSilent = context.getResources().getString(R.string.registration_url_silent);
        urls.serverUrlInformationGmx = context.getString(R.string.registration_url_information_gmx);
        urls.serverUrlInformationWebDe = context.getString(R.string.registration_url_information_webde);
        urls.serverUrlInformationMailCom = context.getString(R.string.registration_url_information_mailcom);

        final String installationIdentification = messengerSettings.getInstallationIdentification();
        final JavaRegistrationProvider registrationProvider = new JavaRegistrationProvider(urls, installationIdentification, DEBUG);

        // Both executors are the process-wide AsyncTask thread pool, so registration work shares
        // threads with any other AsyncTask work.
        registrationProvider.setExecutors(AsyncTask.THREAD_POOL_EXECUTOR, AsyncTask.THREAD_POOL_EXECUTOR);
        return registrationProvider;
    }

    /**
     * The process-wide default bus: DataNotification, the registration listener and any code
     * calling EventBus.getDefault() all share it.
     */
    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    @Singleton
    public FileExchangeUseCase getFileExchangeUseCase(final DatabaseConnection<CursorLoader, Cursor> databaseConnection,
                                                      final FileExchangeProvider fileExchangeProvider) {

        return new FileExchangeUseCase(databaseConnection, fileExchangeProvider, DEBUG);
    }

    /**
     * Native libraries are loaded first, since SQLCipher cannot open a file without them; the
     * writable database is then opened with the CryptoHelper. Any RuntimeException not recognised
     * as a permanent file problem is rethrown unchanged.
     */
    @Singleton
    public SQLiteDatabase getDatabase(final Context context, final CryptoHelper cryptoHelper) {
        checkLoadNativeLibs(context);
        de.greenrobot.dao.database.Database dao;

        try {
            // The object returned here must be an EncryptedDatabase, as the cast after this block
            // assumes.
            dao = LocalStorageKeyHelper.getWritableDatabase(cryptoHelper, new Database(context));
        } catch (RuntimeException ex) {
            if (!isPermanentDbFileProblem(ex)) {
                throw ex; // something else went wrong, rethrow
            }
            // the DB file cannot be opened anymore, so delete it and open a fresh one
            // Tracked on its own thread: the tracker's first use builds it from the settings, and building
            // the settings waits for this database, so tracking here could deadlock with a thread doing that.
            final RuntimeException tracked = ex;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AnalyticsTrackerInstance.trackException(tracked);
                }
            }).start();
            Log.e("LibModule", "DB cannot be opened anymore, will try to delete it");
            // This deletes the database file named DATABASE_NAME, then reopens from scratch.
            // Everything stored in it is lost, which is why only the permanent-problem message
            // leads here.
            final boolean result = context.deleteDatabase(Database.DATABASE_NAME);
            Log.i("LibModule", "DB deleted: " + result);
            // The second open is outside the try, so if the fresh file also fails the exception
            // reaches the caller.
            dao = LocalStorageKeyHelper.getWritableDatabase(cryptoHelper, new Database(context));
        }

        // Unwraps the SQLCipher handle and rewraps it in the library's Encrypted adapter, which
        // getDaoSession and the settings callback then consume.
        net.sqlcipher.database.SQLiteDatabase db = ((EncryptedDatabase) dao).getSQLiteDatabase();
        return new SQLiteDatabase.Encrypted(db);
    }

    /**
     * Walks the cause chain outward to inward. Example: a RuntimeException with message "open
     * failed" whose cause reads "file is encrypted or is not a database" returns true at the
     * second step; a chain with no match or only null messages returns false once getCause yields
     * null.
     */
    private boolean isPermanentDbFileProblem(Throwable ex) {
        while (ex != null) {
            if (ex.getMessage() != null && ex.getMessage().contains(EX_MSG_DB_FILE_PERMANENT_PROBLEM)) {
                return true;
            }
            ex = ex.getCause();
        }

        return false;
    }

    @Singleton
    public BackgroundManager getBackgroundManager(Context context) {
        // The cast needs the application context to be an Application. The listener reports each
        // foreground and background switch as a tracked event.
        final BackgroundManager backgroundManager = new BackgroundManager((Application) context.getApplicationContext());
        backgroundManager.addListener(new BackgroundManager.Listener() {
            @Override
            public void onBecameForeground() {
                AnalyticsTrackerInstance.trackEvent("foreground");
            }

            @Override
            public void onBecameBackground() {
                AnalyticsTrackerInstance.trackEvent("background");
            }
        });
        return backgroundManager;
    }

    @Singleton
    public CryptoHelper getCryptoHelper() {
        // Built from the raw preferences captured in the constructor, not from the wrapped ones,
        // which themselves need this helper.
        return new CryptoHelper(rawPreferences);
    }

    /**
     * This binding and getMessengerEncryption both return the one object cached by
     * getPrivatePublicKeyEncryptionCached; without that cache, the two singletons would each
     * construct their own.
     */
    @Singleton
    public PrivatePublicKeyEncryption getPrivatePublicKeyEncryption(CryptoHelper cryptoHelper, Directories directories) {
        return getPrivatePublicKeyEncryptionCached(cryptoHelper, directories);
    }

    @Singleton
    public MessengerEncryption getMessengerEncryption(Context context, CryptoHelper cryptoHelper, Directories directories) {
        return getPrivatePublicKeyEncryptionCached(cryptoHelper, directories);
    }

    @Singleton
    public Clock getClock() {
        return new DefaultClock();
    }

    @Named("pinLockManagerClass")
    @Singleton
    public Class<? extends BasePinLockManagerFragment> providePinLockManagerClass() {
        // Null here means no class was supplied through the Builder or the one-argument
        // constructor.
        return pinLockManagerClass != null ? pinLockManagerClass : BasePinLockManagerFragment.class;
    }

    /**
     * Synchronized so that concurrent first requests from the two bindings cannot create two
     * instances; once one is cached, the arguments of later calls are ignored. The instance is
     * created against the module's files directory.
     */
    private synchronized PrivatePublicKeyEncryption getPrivatePublicKeyEncryptionCached(CryptoHelper cryptoHelper, Directories directories) {
        if (privatePublicKeyEncryption == null) {
            privatePublicKeyEncryption = new PrivatePublicKeyEncryption(cryptoHelper, directories.getModuleFilesDir());
        }
        return privatePublicKeyEncryption;
    }

    /**
     * Static and synchronized with a static flag, so loading happens once per process across all
     * module instances. The flag is set only after both loads finish; if either throws, it stays
     * false and the next call tries again.
     */
    public static synchronized void checkLoadNativeLibs(final Context context) {
        // Make sure native libs are loaded for MobileMessenger
        if (!NATIVE_LIBS_LOADED) {
            final ReLinker.Logger logger = new ReLinker.Logger() {
                @Override
                public void log(final String message) {
                    LogUtils.i("ReLinker", message);
                }
            };

            // SQLCipher's library loader is replaced so each requested name goes through ReLinker,
            // whose messages are logged through LogUtils.
            net.sqlcipher.database.SQLiteDatabase.loadLibs(context, new net.sqlcipher.database.SQLiteDatabase.LibraryLoader() {
                @Override
                public void loadLibraries(String... strings) {
                    for (String libName : strings) {
                        ReLinker.log(logger).loadLibrary(context, libName);
                    }
                }
            });

            ECDHCryptoLib.loadLibrary(context, logger);
            NATIVE_LIBS_LOADED = true;
        }
    }

    @Singleton
    public NotificationManagerCompat getNotificationManager() {
        return NotificationManagerCompat.from(applicationContext);
    }

    @Singleton
    public NotificationHelper getNotificationHelper(NotificationManagerCompat notificationManager,
                                                    DatabaseConnection<CursorLoader, Cursor> databaseConnection,
                                                    DismissedNotificationsKeeper dismissedNotificationsKeeper,
                                                    DynamicDataProvider dynamicDataProvider,
                                                    MessengerSettings messengerSettings,
                                                    PinLockManager pinLockManager) {

        // Uses the default preference file from the support preference library, separate from both
        // the raw and the wrapped preferences, plus this module's own application context rather
        // than an injected one.
        return new NotificationHelper(notificationManager, databaseConnection, PreferenceManager.getDefaultSharedPreferences(applicationContext),
                applicationContext, dismissedNotificationsKeeper, dynamicDataProvider, messengerSettings, pinLockManager);
    }

    public PicassoEncrypted getPicassoEncrypted(Context context) {
        return PicassoEncrypted.with(context);
    }

    public InputMethodManager provideInputMethodManager() {
        // Unscoped, so the system service is looked up again at each injection.
        return (InputMethodManager) applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public ServiceBinderHelper provideServiceBinderHelper() {
        return new ServiceBinderHelper();
    }

    @Singleton
    public RenderScript provideRenderScriptContext(Context context) {
        // One RenderScript context shared by every component that injects it.
        return RenderScript.create(context);
    }

    @Singleton
    public Push providePush(Context context, MessengerSettings messengerSettings) {
        return new MessengerPush(context, messengerSettings);
    }

    @Singleton
    public Settings provideSettings() {
        return new MessengerLibSettings();
    }

    @Singleton
    public Fragments provideFragments() {
        return new MessengerFragments();
    }

    /**
     * Looked up from the MessengerModule singleton at each injection; Directories, and through it
     * the file helper, profile picture storage and encryption, come from this host API.
     */
    public HostApi provideHostApi() {
        return MessengerModule.INSTANCE.getHostApi();
    }

    public Directories provideDirectories(HostApi hostApi) {
        return hostApi.getDirectories();
    }

    @Singleton
    public FileTransferManager provideFileTransferManager() {
        return new FileTransferManager();
    }

    @Singleton
    public LocalFileHelper provideLocalFileHelper(Context context, Directories directories, CryptoHelper cryptoHelper) {
        final LocalFileHelper localFileHelper = new LocalFileHelper(context, directories, cryptoHelper);
        // Runs only when this singleton is first created, so leftover temp files are removed
        // before any component receives the helper.
        LocalFileHelper.deleteFileInDirectoryFlat(localFileHelper.getDirectoryTempFiles()); // clean up temp directory
        return localFileHelper;
    }

    public ProfilePictureLoader provideProfilePictureLoader(Context context, DatabaseConnection<CursorLoader, Cursor> databaseConnection, PicassoEncrypted picassoEncrypted) {
        return new ProfilePictureLoader(context, databaseConnection, picassoEncrypted);
    }

    public DynamicDataProvider provideDynamicDataProvider(Context context, DatabaseConnection<CursorLoader, Cursor> databaseConnection) {
        return new DynamicDataProvider(context, databaseConnection);
    }

    @MessageDelivered
    @Singleton
    public MessageAcknowledger provideMessageDeliveredAcknowledgementService(GcmNetworkManager gcmNetworkManager, DatabaseConnection<CursorLoader, Cursor> databaseConnection) {
        return new MessageDeliveredAcknowledger(gcmNetworkManager, databaseConnection);
    }

    public GcmNetworkManager provideGcmNetworkManager(Context context) {
        return GcmNetworkManager.getInstance(context);
    }

    public PushRegistrationInfoHolder providePushRegistrationInfoHolder(SharedPreferences preferences, MessengerConfig messengerConfig) {
        return new PushRegistrationInfoHolder(preferences, messengerConfig);
    }

    /**
     * Captured once in the constructor; getApplicationContext returns it and several providers use
     * it directly.
     */
    private final Context applicationContext;
    private final SharedPreferences rawPreferences;
    private final Class<? extends BasePinLockManagerFragment> pinLockManagerClass;

    /**
     * Filled lazily by getPrivatePublicKeyEncryptionCached under this module's lock and shared by
     * the two encryption bindings.
     */
    private PrivatePublicKeyEncryption privatePublicKeyEncryption;

    /**
     * False until getMessengerSettings has run once on this module.
     */
    private boolean messengerSettingsInitialized;

    /**
     * Guarded by the class lock in checkLoadNativeLibs and shared by every LibModule instance.
     */
    private static boolean NATIVE_LIBS_LOADED = false;
}
