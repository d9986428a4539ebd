/*
 * Dagger factory that creates a new MessageDeliveredAcknowledger on each get(), passing the
 * GcmNetworkManager and database connection its providers return at that moment.
 */
package com.meltarix.portal.mobilemessenger.library.messaging;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MessageDeliveredAcknowledger_Factory implements Factory<MessageDeliveredAcknowledger> {
  private final Provider<GcmNetworkManager> gcmNetworkManagerProvider;

  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;

  public MessageDeliveredAcknowledger_Factory(
      Provider<GcmNetworkManager> gcmNetworkManagerProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider) {
    // Checked only when Java assertions are enabled; otherwise a null provider shows up as a
    // failure on get().
    assert gcmNetworkManagerProvider != null;
    this.gcmNetworkManagerProvider = gcmNetworkManagerProvider;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
  }

  @Override
  public MessageDeliveredAcknowledger get() {
    return new MessageDeliveredAcknowledger(gcmNetworkManagerProvider.get(), databaseConnectionProvider.get());
  }

  /**
   * Static entry that wraps the two providers in a new factory; no acknowledger is built until
   * get() is called.
   */
  public static Factory<MessageDeliveredAcknowledger> create(
      Provider<GcmNetworkManager> gcmNetworkManagerProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider) {
    return new MessageDeliveredAcknowledger_Factory(gcmNetworkManagerProvider, databaseConnectionProvider);
  }
}
