/*
 * Fills the three injected fields of BackgroundUpdateService from their providers, after first
 * letting the Service supertype injector run on the same instance.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.app.Service;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BackgroundUpdateService_MembersInjector implements MembersInjector<BackgroundUpdateService> {
  private final MembersInjector<Service> supertypeInjector;
  private final Provider<NotificationHelper> notificationHelperProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;

  /**
   * Each assert checks a provider only when assertions are enabled; otherwise a null provider is
   * stored and fails when get() is first called.
   */
  public BackgroundUpdateService_MembersInjector(MembersInjector<Service> supertypeInjector,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<MessengerSettings> messengerSettingsProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert notificationHelperProvider != null;
    this.notificationHelperProvider = notificationHelperProvider;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
  }

  @Override
  public void injectMembers(BackgroundUpdateService instance) {
    // A null instance is rejected before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each call asks the providers again, so whether the service gets a shared or fresh object
    // depends on each provider's binding; the fields are package-private so this class can assign
    // them.
    instance.notificationHelper = notificationHelperProvider.get();
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.messengerSettings = messengerSettingsProvider.get();
  }

  /**
   * Static factory that only forwards to the constructor.
   */
  public static MembersInjector<BackgroundUpdateService> create(MembersInjector<Service> supertypeInjector,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<MessengerSettings> messengerSettingsProvider) {
    return new BackgroundUpdateService_MembersInjector(supertypeInjector, notificationHelperProvider, databaseConnectionProvider, messengerSettingsProvider);
  }
}
