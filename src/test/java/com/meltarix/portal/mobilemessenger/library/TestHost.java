package com.meltarix.portal.mobilemessenger.library;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.android.lib.moduleintegrator.host.Credentials;
import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.android.lib.moduleintegrator.host.LockScreen;
import com.meltarix.portal.android.lib.moduleintegrator.host.model.UserToken;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.service.BackgroundService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import standin.StandInServer;

/**
 * The host's part for the messenger in tests: module directories in the app's storage, no host
 * accounts, pin lock off.
 */
public class TestHost implements HostApi {
    private final Application application;

    public TestHost(Application application) {
        this.application = application;
    }

    /**
     * Starts the messenger module the way the host does and returns its component.
     */
    public static LibComponent startMessenger() {
        // the servers are up before the module's first TLS connection, which fixes the JVM's trust for good
        try {
            StandInServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final Application application = RuntimeEnvironment.getApplication();
        MessengerModule.INSTANCE.onCreate(application, new TestHost(application), true);
        return MessengerModule.INSTANCE.getLibComponent();
    }

    /**
     * Stores a registered messenger user and its profile, as a finished registration and the
     * first login do.
     */
    public static void signIn(LibComponent component) {
        final MessengerSettings settings = component.getMessengerSettings();
        settings.setPhoneNumber("+4917012345678");
        settings.setToken("jabber-token");
        settings.setRefreshToken("lts-token");
        settings.setUserId("alice@localhost");
        final Profile profile = new Profile();
        profile.setJid(settings.getUserId());
        profile.setPhone(settings.getPhoneNumber());
        profile.setEnabled(true);
        component.getDatabaseConnection().insertOrReplaceProfile(profile);
    }

    /**
     * Lets screens bind the messenger's BackgroundService without an XMPP session: the binder
     * hands out no ServerCommunication, so nothing connects.
     */
    public static void withoutSession() {
        final Application application = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BackgroundService.class), new BackgroundService().new ServerCommunicationBinder());
    }

    @Override
    public Directories getDirectories() {
        return directories(application, "messenger");
    }

    /** The module's directories in the named folder of the app's files and cache directories. */
    static Directories directories(final Context context, final String name) {
        return new Directories() {
            @Override
            public File getModuleFilesDir() {
                return dir(context.getFilesDir(), name);
            }

            @Override
            public File getModuleCacheDir() {
                return dir(context.getCacheDir(), name);
            }

            @Override
            public File getModuleExternalFilesDir(String type) {
                return null;
            }

            @Override
            public File getModuleExternalCacheDir() {
                return null;
            }
        };
    }

    private static File dir(File parent, String name) {
        final File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public Intent getLauncherActivityIntent() {
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    }

    @Override
    public Credentials getCredentials() {
        return new Credentials() {
            @Override
            public UserToken[] getUserTokens() {
                return new UserToken[0];
            }
        };
    }

    @Override
    public LockScreen getLockScreen() {
        return new LockScreen() {
            @Override
            public void callLockScreen(Context context) {
            }

            @Override
            public void startTimeout() {
            }

            @Override
            public boolean isLockEnabled() {
                return false;
            }
        };
    }
}
