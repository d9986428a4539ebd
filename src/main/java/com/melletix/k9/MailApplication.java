package com.melletix.k9;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.modules.ModulesManagerInterface;
import com.melletix.k9.service.MailService;
import com.meltarix.portal.adapter.UIMailMessagingListener;
import com.meltarix.portal.android.lib.debug.StrictModeEnabler;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.service.AppConfigUpdateLibTools;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.provider.TokenBasedAttachmentProvider;
import com.meltarix.portal.k9ui.restmail.RESTPushRegistrar;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.MobsiManager;
import com.meltarix.portal.receiver.OnAccountsChangedReceiver;
import com.meltarix.portal.tracking.AnalyticsTracker;
import com.meltarix.portal.tracking.EmptyAnalyticsTracker;
import com.squareup.leakcanary.RefWatcher;

import java.util.Calendar;

import de.infonline.lib.IOLSession;
import timber.log.Timber;

/**
 * The application: sets up dependency injection, the app-wide settings and the modules. The
 * start-up steps are hooks, so a variant (e.g. for tests) can leave out receivers, tracking, push
 * registration and the like.
 */
public abstract class MailApplication extends Application {
    private static final String PREF_USE_AGOF = "preference_use_agof";

    /** The running application, set first thing in onCreate. */
    public static MailApplication app;

    private static String advertisingId;
    private static boolean confirmDelete = true;
    private static boolean quietTimeEnabled = false;
    private static String quietTimeStarts = "21:00";
    private static String quietTimeEnds = "7:00";

    private ModulesManagerInterface modulesManager;
    private final AnalyticsTracker analyticsTracker = new EmptyAnalyticsTracker();
    private boolean initializedAfterCreate;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        ComponentProvider.init(this);
        setupCrashreporting();
        activateStrictModeForDebug();
        loadPrefs(Preferences.getPreferences(this).getPreferences());
        setModulesManager(createModulesManager());
        registerReceivers();
        initMessageingControllerListener();
        initAGOFTracking();
        setupAgof();
        enableServices();
        registerGCM();
        retrieveAdvertisingId();
    }

    /**
     * The module manager of this app variant; its modules are started in initAfterOnCreate.
     */
    protected abstract ModulesManagerInterface createModulesManager();

    public abstract TokenBasedAttachmentProvider getAttachmentProvider();

    /**
     * Starts the modules. Called by the entry points (main screen, services) once they run, and
     * only the first call does anything.
     */
    public synchronized void initAfterOnCreate() {
        if (!initializedAfterCreate) {
            initializedAfterCreate = true;
            modulesManager.initModules(this);
        }
    }

    public ModulesManagerInterface getModulesManager() {
        return modulesManager;
    }

    protected void setModulesManager(ModulesManagerInterface modulesManager) {
        this.modulesManager = modulesManager;
    }

    /**
     * Crashes are logged before the platform's handler ends the process.
     */
    protected void setupCrashreporting() {
        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }
        final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Timber.wtf(throwable, "Uncaught exception in thread %s", thread.getName());
                if (platformHandler != null) {
                    platformHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    protected void activateStrictModeForDebug() {
        StrictModeEnabler.activateStrictModeForDebugBuilds(BuildConfig.DEBUG);
    }

    /**
     * Account changes in the system settings are only delivered to receivers registered at run
     * time.
     */
    protected void registerReceivers() {
        IntentFilter filter = new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new OnAccountsChangedReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new OnAccountsChangedReceiver(), filter);
        }
    }

    /**
     * Both controllers report to the listener that mirrors mail state into the mail database.
     */
    protected void initMessageingControllerListener() {
        UIMailMessagingListener listener = new UIMailMessagingListener(this);
        AbstractMessagingController.getInstance(true).addListener(listener);
        AbstractMessagingController.getInstance(false).addListener(listener);
    }

    /**
     * A session left from before the user switched AGOF tracking off is ended.
     */
    protected void initAGOFTracking() {
        if (!useAGOFTracking()) {
            IOLSession.terminateSession();
        }
    }

    /**
     * The INFOnline session gets the hashed id of the default account.
     */
    protected void setupAgof() {
        Account defaultAccount = Preferences.getPreferences(this).getDefaultAccount();
        if (defaultAccount != null && useAGOFTracking()) {
            try {
                IOLSession.setCustomerData(new MobsiManager(defaultAccount).getHashedAccountId());
            } catch (Exception e) {
                Timber.e(e, "Could not set AGOF customer data");
            }
        }
    }

    protected void enableServices() {
        setServicesEnabled(this);
    }

    protected void registerGCM() {
        if (RESTPushRegistrar.isCloudMessagingSupportedByDevice(this)) {
            RESTPushRegistrar.registerCloudMessaging(this);
        }
    }

    /**
     * No advertising id service is built in, so the id stays unknown and ad requests go out
     * without one.
     */
    protected void retrieveAdvertisingId() {
        Timber.d("No advertising id service, advertising id stays %s", advertisingId);
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * AGOF tracking needs the user's consent (given unless switched off) and the brand feature.
     */
    public boolean useAGOFTracking() {
        return Preferences.getPreferences(this).getPreferences().getBoolean(PREF_USE_AGOF, true)
                && getResources().getBoolean(R.bool.feature_agof);
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    /**
     * The logged-in session of a REST account, logging in when needed; null for other accounts or
     * when the login fails.
     */
    public LoginLogic getLoginLogicFromAccount(Account account) {
        if (account.isUsingRestStore()) {
            try {
                RESTStore store = (RESTStore) account.getRemoteStore();
                store.loginIfNeeded();
                return store.getLoginLogic();
            } catch (MessagingException e) {
                Timber.e(e, "No login for account %s", account.getUuid());
            }
        }
        return null;
    }

    /**
     * Fetches the app configuration (the language specific one, else the default one) in the
     * background and hands it to the config handler.
     */
    public void doAppConfigUpdate(String mobstatUuid) {
        String language = getResources().getConfiguration().locale.getLanguage();
        new AppConfigUpdateLibTools(this, getString(R.string.appConfigUpdateUrl) + "_" + language, getString(R.string.appConfigUpdateUrl))
                .checkForUpdatesNow(new ConfigHandler(this, mobstatUuid));
    }

    public static boolean isScreenshotsEnabled() {
        return BuildConfig.DEBUG;
    }

    /**
     * Leak analysis is not part of this build, so the watcher ignores everything.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return RefWatcher.DISABLED;
    }

    /**
     * The mail service runs only while there is an account; it is then (re)scheduled.
     */
    public static void setServicesEnabled(Context context) {
        boolean enabled = !Preferences.getPreferences(context).getAvailableAccounts().isEmpty();
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, MailService.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        if (enabled) {
            MailService.actionReset(context, null);
        }
    }

    public static boolean confirmDelete() {
        return confirmDelete;
    }

    /**
     * Within the quiet time notifications make no sound and show no light. The time may span
     * midnight, e.g. 21:00 to 7:00.
     */
    public static boolean isQuietTime() {
        if (!quietTimeEnabled) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = toMinutes(quietTimeStarts);
        int end = toMinutes(quietTimeEnds);
        return start <= end ? minutes >= start && minutes < end : minutes >= start || minutes < end;
    }

    private static int toMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static void loadPrefs(SharedPreferences prefs) {
        confirmDelete = prefs.getBoolean("confirmDelete", confirmDelete);
        quietTimeEnabled = prefs.getBoolean("quietTimeEnabled", quietTimeEnabled);
        quietTimeStarts = prefs.getString("quietTimeStarts", quietTimeStarts);
        quietTimeEnds = prefs.getString("quietTimeEnds", quietTimeEnds);
    }

    /**
     * Puts the app-wide settings into the editor; the caller commits.
     */
    public static void save(SharedPreferences.Editor editor) {
        editor.putBoolean("confirmDelete", confirmDelete);
        editor.putBoolean("quietTimeEnabled", quietTimeEnabled);
        editor.putString("quietTimeStarts", quietTimeStarts);
        editor.putString("quietTimeEnds", quietTimeEnds);
    }
}
