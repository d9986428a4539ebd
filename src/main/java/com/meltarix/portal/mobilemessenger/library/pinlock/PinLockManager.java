package com.meltarix.portal.mobilemessenger.library.pinlock;

/**
 * Decides when the pin lock screen is shown over the library's activities.
 */
public interface PinLockManager {
    boolean isPinLockEnabled();

    /**
     * Whether the lock screen has to be shown when an activity resumes.
     */
    boolean shouldBeLocked();

    void showLockScreen(BasePinLockManagerFragment fragment);

    void setShouldBeLocked(boolean shouldBeLocked);

    /**
     * Locks on the next resume whatever the timeout.
     */
    void forceLocked();
}
