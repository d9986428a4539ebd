/*
 * Adapts the host's lock screen into a PinLockManager: each call wraps hostApi.getLockScreen() in
 * a new LockScreenPinLockManagerAdapter, and a null hostApi fails with a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.mobilemessenger.library.pinlock.LockScreenPinLockManagerAdapter;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;

public class PinLockManagerModule
{
  public PinLockManager providePinLockManager(HostApi hostApi)
  {
    return new LockScreenPinLockManagerAdapter(hostApi.getLockScreen());
  }
}
