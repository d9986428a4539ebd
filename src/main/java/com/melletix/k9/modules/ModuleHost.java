/*
 * Implements the host side of the module integration for one module. Each instance names that
 * module's directories "module_" plus the lowercased module name. Each getter call builds a new
 * anonymous Directories, Credentials or LockScreen object, which reads the context when it is
 * called. The first instance registers a single process-wide lifecycle callback that keeps a weak
 * reference to the most recently resumed activity. startTimeout relies on that reference because
 * it receives no activity of its own.
 */
package com.melletix.k9.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.Accounts;
import com.meltarix.portal.android.lib.moduleintegrator.host.Credentials;
import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.android.lib.moduleintegrator.host.LockScreen;
import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * What the mail app offers a module: its own directories (named after the module), the logged in
 * accounts, the app's lock screen and the way back to the app's start screen.
 */
class ModuleHost implements HostApi {
    /** The activity shown last, for lock screen calls that come without one. */
    private static WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    /**
     * Keeps the lifecycle callback from being registered more than once per process; it is set
     * under the class lock in trackActivities and never reset.
     */
    private static boolean trackingActivities;

    private final Context context;
    private final String directoryName;

    ModuleHost(Context context, String moduleName) {
        this.context = context;
        // For example, the module name "Messenger" gives "module_messenger". toLowerCase uses the
        // default locale, and a null moduleName throws here.
        this.directoryName = "module_" + moduleName.toLowerCase();
        // getApplication casts the application context, so the context passed in must belong to an
        // Application. Every construction calls this, but only the first one registers.
        trackActivities(getApplication());
    }

    /**
     * Static and synchronized, so two hosts built on different threads cannot both see the flag as
     * false and register twice.
     */
    private static synchronized void trackActivities(Application application) {
        if (trackingActivities) {
            return;
        }
        trackingActivities = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only resumes are tracked. The weak reference lets a finished activity be
                // collected, so lastActivity.get() may later return null.
                lastActivity = new WeakReference<Activity>(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public Directories getDirectories() {
        return new Directories() {
            @Override
            public File getModuleFilesDir() {
                // The directory is created on demand. The result is null if it neither exists nor
                // can be created.
                return directory(context.getFilesDir());
            }

            @Override
            public File getModuleCacheDir() {
                return directory(context.getCacheDir());
            }

            @Override
            public File getModuleExternalFilesDir(String type) {
                // getExternalFilesDir returns null when external storage is unavailable, and this
                // method then returns null too.
                File base = context.getExternalFilesDir(null);
                if (base == null) {
                    return null;
                }
                File dir = directory(base);
                // With a type such as "Pictures", the result is the external files directory, then
                // module_messenger, then Pictures, each created if missing.
                return type == null ? dir : directory(dir, type);
            }

            @Override
            public File getModuleExternalCacheDir() {
                File base = context.getExternalCacheDir();
                return base == null ? null : directory(base);
            }
        };
    }

    private File directory(File parent) {
        return directory(parent, directoryName);
    }

    private static File directory(File parent, String name) {
        File dir = new File(parent, name);
        // mkdirs also creates missing parents. A path that exists as a regular file fails both
        // checks, so null is returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    @Override
    public Application getApplication() {
        return (Application) context.getApplicationContext();
    }

    @Override
    public Intent getLauncherActivityIntent() {
        // NEW_TASK lets the intent be started from a context that is not an activity, such as the
        // application context.
        return new Intent(context, Accounts.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * One token for each available account that logs in with a token.
     */
    @Override
    public Credentials getCredentials() {
        return new Credentials() {
            @Override
            public UserToken[] getUserTokens() {
                List<UserToken> tokens = new ArrayList<UserToken>();
                // The accounts are read again on every call, so the tokens follow the current
                // logins.
                for (Account account : Preferences.getPreferences(context).getAvailableAccounts()) {
                    String token = account.getLoginToken();
                    // Accounts without a login token are skipped, so the array can be empty but is
                    // never null.
                    if (token != null) {
                        tokens.add(new UserToken(account.getEmail(), token, AccountHelper.getBrand(account)));
                    }
                }
                return tokens.toArray(new UserToken[tokens.size()]);
            }
        };
    }

    /**
     * The app's PIN lock, which covers the module's screens too.
     */
    @Override
    public LockScreen getLockScreen() {
        return new LockScreen() {
            @Override
            public void callLockScreen(Context activityContext) {
                // Contexts that are not activities are ignored, and no lock check happens for
                // them.
                if (activityContext instanceof Activity) {
                    LockScreenActivity.checkIslocked((Activity) activityContext);
                }
            }

            @Override
            public void startTimeout() {
                // If no activity has resumed since tracking began, or that activity has been
                // collected, no timeout is started.
                Activity activity = lastActivity.get();
                if (activity != null) {
                    LockScreenActivity.enableTimeout(activity);
                }
            }

            @Override
            public boolean isLockEnabled() {
                // Asks for the lock setting through the host's context at each call rather than
                // caching it.
                return LockScreenActivity.isLockingEnabled(context);
            }
        };
    }
}
