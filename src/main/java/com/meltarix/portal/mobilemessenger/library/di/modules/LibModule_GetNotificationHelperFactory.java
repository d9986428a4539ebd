/*
 * Produces a NotificationHelper by resolving six collaborators and passing them to
 * LibModule.getNotificationHelper: a NotificationManagerCompat, a CursorLoader/Cursor database
 * connection, a DismissedNotificationsKeeper, a DynamicDataProvider, MessengerSettings and a
 * PinLockManager. The MessengerSettings argument is of the type that
 * LibModule_GetMessengerSettingsFactory produces. Nothing is cached here, since every get()
 * resolves all six providers again and calls the module again. Whether callers share one helper
 * therefore depends on the providers and the module.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.database.Cursor;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.utils.DismissedNotificationsKeeper;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetNotificationHelperFactory implements Factory<NotificationHelper> {
  private final LibModule module;
  private final Provider<NotificationManagerCompat> notificationManagerProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<DismissedNotificationsKeeper> dismissedNotificationsKeeperProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<PinLockManager> pinLockManagerProvider;
  /**
   * The constructor and create take the same seven arguments in the same order. Keep both
   * signatures in step when a dependency is added or removed.
   */
  public LibModule_GetNotificationHelperFactory(LibModule module, Provider<NotificationManagerCompat> notificationManagerProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider, Provider<DismissedNotificationsKeeper> dismissedNotificationsKeeperProvider, Provider<DynamicDataProvider> dynamicDataProvider, Provider<MessengerSettings> messengerSettingsProvider, Provider<PinLockManager> pinLockManagerProvider)   {  
      super();  
      // Checked only under enabled assertions; otherwise a null argument stays in the field and
      // fails at the first get().
      assert module != null;
    this.module = module;
    assert notificationManagerProvider != null;
    this.notificationManagerProvider = notificationManagerProvider;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert dismissedNotificationsKeeperProvider != null;
    this.dismissedNotificationsKeeperProvider = dismissedNotificationsKeeperProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert pinLockManagerProvider != null;
    this.pinLockManagerProvider = pinLockManagerProvider;
  }
  @Override
  public NotificationHelper get() {  
    // Java evaluates the arguments left to right, so the providers are asked in the listed order.
    // If any of them throws, getNotificationHelper is never reached.
    NotificationHelper provided = module.getNotificationHelper(notificationManagerProvider.get(), databaseConnectionProvider.get(), dismissedNotificationsKeeperProvider.get(), dynamicDataProvider.get(), messengerSettingsProvider.get(), pinLockManagerProvider.get());
    // A null result becomes a NullPointerException, so get() either returns non-null or throws.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  public static Factory<NotificationHelper> create(LibModule module, Provider<NotificationManagerCompat> notificationManagerProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider, Provider<DismissedNotificationsKeeper> dismissedNotificationsKeeperProvider, Provider<DynamicDataProvider> dynamicDataProvider, Provider<MessengerSettings> messengerSettingsProvider, Provider<PinLockManager> pinLockManagerProvider)   {  
    return new LibModule_GetNotificationHelperFactory(module, notificationManagerProvider, databaseConnectionProvider, dismissedNotificationsKeeperProvider, dynamicDataProvider, messengerSettingsProvider, pinLockManagerProvider);
  }
}
