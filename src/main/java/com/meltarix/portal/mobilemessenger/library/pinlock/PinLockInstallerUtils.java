package com.meltarix.portal.mobilemessenger.library.pinlock;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;

import java.lang.reflect.Constructor;

/**
 * Utilities class for installing PIN lock manager fragment to given
 * Activity's {@link FragmentManager}.
 */
public final class PinLockInstallerUtils {

    /**
     * Tag of the pin lock manager fragment.
     */
    public static final String PIN_LOCK_MANAGER_TAG = "PinLockManager";

    private static final String LOGTAG = PinLockInstallerUtils.class.getSimpleName();

    private PinLockInstallerUtils() {
    }

    /**
     * Installs the PIN lock manager fragment to Activity specified by the given
     * FM. If no PIN lock manager implementation is provided this method will do nothing.
     * You can't add another instance of this class to the given Activity's FM!
     * The caller must be in charge to prevent multiple adding of fragments.
     * Just remember that the name of the installed fragment is 
     * {@link #PIN_LOCK_MANAGER_TAG}
     * @param libComponent The messenger lib component, which has the {@link BasePinLockManagerFragment} class.
     * @param activityFragmentManager The Activity's {@link FragmentManager}.
     */
    public static void installPinLockManager(final LibComponent libComponent,
                                             final FragmentManager activityFragmentManager) {
        // The component may give no class. The result is then null and nothing is added.
        final BasePinLockManagerFragment fragment = instantiatePinLockManagerFragment(libComponent
                .pinLockManagerClass());
        if (fragment != null) {
            // Added as a view-less fragment under PIN_LOCK_MANAGER_TAG. There is no check for an
            // existing one, so each call adds another instance. commit() is asynchronous, so the
            // tag cannot be found until the transaction runs.
            activityFragmentManager.beginTransaction().add(fragment, PIN_LOCK_MANAGER_TAG).commit();
        }
    }

    private static <T extends BasePinLockManagerFragment> T instantiatePinLockManagerFragment(final Class<? extends 
            BasePinLockManagerFragment> pinLockManagerClass) {
        try {
            if (pinLockManagerClass != null) {
                // getConstructor only finds a public no-argument constructor. Any reflection
                // failure lands in the catch below and yields null.
                final Constructor<?> constructorDefault = pinLockManagerClass.getConstructor();
                // Unchecked cast; T is whatever the caller's assignment infers.
                return (T) constructorDefault.newInstance();
            } else {
                logErrorDebug("Class of PIN lock manager not provided, nothing to install");
            }
        } catch (final Exception e) {
            Log.e(LOGTAG, "Unable to instantiate the PIN lock manager!", e);
        }
        return null;
    }

    private static void logErrorDebug(final String messageDebug) {
    }
}
