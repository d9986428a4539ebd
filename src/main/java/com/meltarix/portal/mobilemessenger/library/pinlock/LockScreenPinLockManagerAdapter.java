package com.meltarix.portal.mobilemessenger.library.pinlock;

import com.meltarix.portal.android.lib.moduleintegrator.host.LockScreen;

/**
 * Adapter impl.
 */
public class LockScreenPinLockManagerAdapter implements PinLockManager {

    private final LockScreen lockScreen;

    /**
     * @param lockScreen The lock screen.
     */
    public LockScreenPinLockManagerAdapter(final LockScreen lockScreen) {
        this.lockScreen = lockScreen;
    }

    @Override
    public boolean isPinLockEnabled() {
        return lockScreen.isLockEnabled();
    }

    @Override
    public boolean shouldBeLocked() {
        // This implementation always returns true as the lock screen is responsible to check if to display the
        // pin lock screen or not.
        return true;
    }

    @Override
    public void showLockScreen(final BasePinLockManagerFragment fragment) {
        // Passes the fragment's hosting activity, which is null if the fragment is not attached.
        lockScreen.callLockScreen(fragment.getActivity());
    }

    @Override
    public void setShouldBeLocked(final boolean shouldBeLocked) {
        // A false argument is ignored. Only arming starts the lock screen timeout.
        if (shouldBeLocked) {
            lockScreen.startTimeout();
        }
    }

    @Override
    public void forceLocked() {
        // Same effect as setShouldBeLocked(true).
        lockScreen.startTimeout();
    }
}
