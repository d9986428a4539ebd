/*
 * Declares showing the lock screen from a Context, starting its timeout and checking whether
 * locking is enabled.
 */
package com.meltarix.portal.android.lib.moduleintegrator.host;

import android.content.Context;

public interface LockScreen {

    void callLockScreen(Context context);

    void startTimeout();

    boolean isLockEnabled();
}
