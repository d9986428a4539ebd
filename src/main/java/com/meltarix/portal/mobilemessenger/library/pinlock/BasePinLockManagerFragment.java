package com.meltarix.portal.mobilemessenger.library.pinlock;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;

/**
 * A {@link Fragment} which can manage pin lock handling in an Activity.
 * <p>
 * It is its task to show the pin locker screen over the lifecycle.
 */
public class BasePinLockManagerFragment extends Fragment {

    /**
     * The adapter for managing pin lock in Activity.
     */
    private PinLockManager pinLockManager;

    /**
     * Constructor.
     */
    public BasePinLockManagerFragment() {
    }

    /**
     * Sets this Fragment to be retained by the Activity.
     * @param savedInstanceState  The saved instance state, null if none.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the lazily built pinLockManager field survives
        // activity recreation and is not rebuilt each time.
        setRetainInstance(true);
    }

    /**
     * Shows pin lock screen if needed.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkPinLockManagerNotNull();
        // With LockScreenPinLockManagerAdapter this is always true, so the lock screen itself
        // decides on every resume whether to show.
        if (pinLockManager().shouldBeLocked()) {
            pinLockManager().showLockScreen(this);
        }
    }

    /**
     * Force pinLockScreen to reappear if resuming app.
     */
    @Override
    public void onPause() {
        checkPinLockManagerNotNull();
        // Set on every pause, before super.onPause, so that leaving the activity arms the lock for
        // the next onResume.
        pinLockManager().setShouldBeLocked(true);
        super.onPause();
    }

    private void checkPinLockManagerNotNull() {
        // The default pinLockManager() never returns null, so this only trips when a subclass
        // override returns null.
        if (pinLockManager() == null) {
            throw new IllegalStateException("Please implement pinLockManager() " +
                            "to return a valid instance!");
        }
    }

    /**
     * Returns the {@link PinLockManager} which will
     * define all opertions and hendling on pin lock screen.
     * Can NOT be null. If that happens we force the activity to throw
     * an IllegalStateException.
     * @return A {@link PinLockManager} adapter.
     */
    protected PinLockManager pinLockManager() {
        // Built lazily on first use from the lib component's host API. Subclasses may override
        // this method to supply another manager.
        if (pinLockManager == null) {
            //check dependencies:
            final LibComponent libComponent =
                    MessengerModule.INSTANCE.getLibComponent();
            HostApi hostApi = libComponent.hostApi();
            pinLockManager = new LockScreenPinLockManagerAdapter(hostApi.getLockScreen());
        }
        return pinLockManager;
    }
}
