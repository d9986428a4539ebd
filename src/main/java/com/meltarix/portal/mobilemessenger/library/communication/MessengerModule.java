/*
 * Enum singleton that connects the messenger library to a host app. onCreate always keeps the
 * HostApi, but only when canStart is true does it build or accept the dependency component, inject
 * itself and start initialization. Two runnables on the injected executor warm up settings,
 * crypto, protocol, brand and the newest chats, while the calling thread sets the crypto file
 * authority and the contacts observer. The Push, Settings and Fragments getters go through
 * getLibComponent, so they need a started onCreate first. A private preferences file holds the
 * enabled flag, which can be read before onCreate.
 */
package com.meltarix.portal.mobilemessenger.library.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.meltarix.portal.android.lib.moduleintegrator.host.Credentials;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;
import com.meltarix.portal.android.lib.moduleintegrator.module.Fragments;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.Push;
import com.meltarix.portal.android.lib.moduleintegrator.module.Settings;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.di.components.DaggerLibComponent;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponentSource;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule;
import com.meltarix.portal.mobilemessenger.library.events.AccountDeletedEvent;
import com.meltarix.portal.mobilemessenger.library.utils.ContactsChangeObserver;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPStateMachine;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public enum MessengerModule implements ModuleApi, LibComponentSource {
    INSTANCE;
    private static final String PREFS_MESSENGER_MODULE = "messenger_module_prefs";
    /**
     * Written by the first started init only when the key is absent, otherwise only by
     * setModuleEnabled; read with a default of false.
     */
    private static final String KEY_MODULE_SHOULD_BE_ENABLED = "module_should_be_enabled";
    @Inject
    Provider<BrainTracker> brainTrackerProvider;
    @Inject
    @Named("CachedExecutor")
    ExecutorService threadPool;
    /**
     * Opened lazily by getModulePrefs with whichever context arrives first, then reused.
     */
    private SharedPreferences modulePrefs;
    /**
     * Null until a started onCreate; getLibComponent throws while it is null.
     */
    private LibComponent libComponent;
    private HostApi hostApi;

    @Override
    public void onCreate(Context context, HostApi hostApi, boolean canStart) {
        // Passes a null component, so one is built from the context when canStart is true.
        this.onCreate(context, hostApi, canStart, null);
    }

    /**
     * @param libComponent a nullable LibComponent; a new one is created if null
     */
    public void onCreate(Context context, HostApi hostApi, boolean canStart, LibComponent libComponent) {
        // Stored even when canStart is false, so getHostApi works for a module that never started.
        this.hostApi = hostApi;
        // With canStart false nothing else runs: libComponent stays null and every getter that
        // goes through getLibComponent throws.
        if (canStart) {
            this.libComponent = libComponent != null ? libComponent : createLibComponent(context);
            initMessenger(context);
        }
    }

    private void initMessenger(Context context) {
        // Must come first, because brainTrackerProvider and threadPool used below are null until
        // injection runs.
        libComponent.inject(this);

        AnalyticsTrackerInstance.addLazyInstanceProvider((Provider) brainTrackerProvider);
        // Lets AppCompat load vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Runs off the calling thread. A RuntimeException is caught and logged, so the remaining
        // steps of this runnable are skipped but the exception is not rethrown.
        Runnable runnableInit = new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    MessengerSettings messengerSettings = libComponent.getMessengerSettings();
                    // calling these getters will initialize the objects behind:
                    libComponent.getCryptoHelper();
                    libComponent.getPicassoEncrypted();
                    XMPPStateMachine.prepare();
                    AnalyticsTrackerInstance.trackEvent("startup");
                    LogUtils.d("Module", "My phone number: " + messengerSettings.getPhoneNumber());
                    // The first call builds the library's singleton, so a later call elsewhere
                    // does not pay that cost.
                    PhoneNumberUtil.getInstance();
                    Context appContext = libComponent.getApplicationContext();
                    // Only the first run stores a value, so once the key exists a later
                    // setModuleEnabled choice is not overwritten by isConfigured().
                    if (!getModulePrefs(appContext).contains(KEY_MODULE_SHOULD_BE_ENABLED)) {
                        getModulePrefs(appContext).edit().putBoolean(KEY_MODULE_SHOULD_BE_ENABLED, messengerSettings.isConfigured()).apply();
                    }
                    // Resolution order: stored brand, then registration manager, then the default
                    // constant if the email is empty, else a host token with the same email, else
                    // UNKNOWN. Example: nothing stored, registration returns null, email set with
                    // one matching token, so that token's int brand is mapped through
                    // Utils.fromSharedLibsBrand.
                    if (messengerSettings.getBrand() == null) {
                        String brand = libComponent.getRegistrationManager().getBrand();
                        if (brand == null) {
                            String email = messengerSettings.getEmail();
                            if (TextUtils.isEmpty(email)) {
                                brand = Brand.GMX.getBackendValue();
                            } else {
                                // take the brand from the host's user token matching the messenger email
                                Credentials tokens = hostApi.getCredentials();
                                // The loop does not stop at a match, so if several tokens carry
                                // the same email the last one wins; with no match brand stays null
                                // and the empty check below applies.
                                for (UserToken token : tokens.getUserTokens()) {
                                    if (email.equals(token.getEmail())) {
                                        int sharedLibsBrand = token.getBrand();
                                        brand = Utils.fromSharedLibsBrand(sharedLibsBrand).getBackendValue();
                                    }
                                }
                                if (TextUtils.isEmpty(brand)) {
                                    brand = Brand.UNKNOWN.getBackendValue();
                                }
                            }
                        }
                        messengerSettings.setBrand(brand);
                    }
                    // The result of get() is dropped; the call only makes the protocol instance
                    // get created on this thread.
                    libComponent.getProtocolProvider().get();

                    // Elapsed wall-clock time, for example start 1000 and end 1250 logs 250ms.
                    long duration = System.currentTimeMillis() - start;
                    LogUtils.d("Module", "Init thread finished after " + duration + "ms");

                } catch (RuntimeException e) {
                    Log.e("Module", "Error in init thread", e);
                }
            }
        };
        threadPool.submit(runnableInit);

        // Submitted right after the first runnable; the pool may run both at once, so database
        // warm-up overlaps the other work.
        Runnable runnableDbInit = new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    // Runs before the first database access in this runnable.
                    LibModule.checkLoadNativeLibs(libComponent.getApplicationContext());

                    DatabaseConnection<CursorLoader, Cursor> dataManager = libComponent.getDatabaseConnection();
                    // preload first chats of chat list
                    List<Chat> chats = dataManager.loadChatsNewestSync(40);
                    for (Chat chat : chats) {
                        if (chat.isOneToOneChat()) {
                            dataManager.getUserName(chat.getName());
                            dataManager.getUserImage(chat.getName());
                        }
                    }
                    libComponent.encryptedDataManager(); // initialize it on the background thread

                    long duration = System.currentTimeMillis() - start;
                    LogUtils.d("Module", "DB-init thread finished after " + duration + "ms");
                } catch (RuntimeException e) {
                    Log.e("Module", "Error in db-init thread", e);
                }
            }
        };
        threadPool.submit(runnableDbInit);

        // These two steps run synchronously on the calling thread, so they are done when onCreate
        // returns, unlike the pooled runnables.
        CryptoFileProvider.initAuthority(context.getPackageName());
        // register ContentObserver for changes in Contacts
        ContactsChangeObserver.register(context);
    }


    /**
     * @return a new LibComponent built from a LibModule for the given context
     */
    private LibComponent createLibComponent(Context context) {
        // Uses the application context so the component does not hold a short-lived caller
        // context.
        LibModule libModule = new LibModule.Builder()
                .setContext(context.getApplicationContext())
                .build();
        return DaggerLibComponent.builder()
                .libModule(libModule)
                .build();
    }

    @Override
    public Push getPush() {
        // Like the next two getters, throws IllegalStateException through getLibComponent if the
        // module never started.
        return getLibComponent().push();
    }

    @Override
    public Settings getSettings() {
        return getLibComponent().settings();
    }

    @Override
    public Fragments getFragments() {
        return getLibComponent().fragments();
    }

    @Override
    public boolean isPushSupported() {
        return true;
    }

    @Override
    public String getGCMSenderId(Context context) {
        // Sender id is read from the library's string resources.
        return context.getString(R.string.gcm_defaultSenderId);
    }

    /**
     * Returns false while the key was never written, that is before the first started init or any
     * setModuleEnabled call.
     */
    @Override
    public boolean shouldModuleBeEnabled(Context context) {
        // Might be called before onCreate(), so the status is read without the LibComponent.
        return getModulePrefs(context).getBoolean(KEY_MODULE_SHOULD_BE_ENABLED, false);
    }

    private SharedPreferences getModulePrefs(Context context) {
        // Cached after the first call and later contexts are ignored; the file is opened by name
        // in private mode.
        if (modulePrefs == null) {
            modulePrefs = context.getSharedPreferences(PREFS_MESSENGER_MODULE, Context.MODE_PRIVATE);
        }
        return modulePrefs;
    }

    public void setModuleEnabled(Context context, final boolean shouldBeEnabled) {
        // apply() writes to disk asynchronously, but shouldModuleBeEnabled sees the new value at
        // once through the same SharedPreferences.
        getModulePrefs(context).edit().putBoolean(KEY_MODULE_SHOULD_BE_ENABLED, shouldBeEnabled).apply();
    }

    @Override
    public void accountDeleted(String email) {
        // Posted as sticky so a MessengerModuleFragment that is not resumed yet picks it up in its
        // next onResume.
        libComponent.getEventBus().postSticky(new AccountDeletedEvent(email));
    }

    /**
     * Can be non-null while libComponent is null, when onCreate ran with canStart false.
     */
    public HostApi getHostApi() {
        return hostApi;
    }

    /** Use this method to get libComponent. Please make sure onCreate() is called before accessing it. **/
    @Override
    public LibComponent getLibComponent() {
        if (libComponent == null) {
            throw new IllegalStateException("Looks like onCreate() wasn't called yet, please do before accessing libComponent!");
        }
        return libComponent;
    }

    public boolean isLibComponentAvailable() {
        // Lets callers check first instead of calling getLibComponent, which throws when the
        // component is null.
        return libComponent != null;
    }
}
