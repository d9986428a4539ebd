/*
 * Dagger factory that builds a new InvitationProcessManager on each get(), using the database
 * connection and TrackingInfo its providers return at that moment.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InvitationProcessManager_Factory implements Factory<InvitationProcessManager> {
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;

  private final Provider<TrackingInfo> trackingInfoProvider;

  public InvitationProcessManager_Factory(
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<TrackingInfo> trackingInfoProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider fails
    // later, on get().
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert trackingInfoProvider != null;
    this.trackingInfoProvider = trackingInfoProvider;
  }

  @Override
  public InvitationProcessManager get() {
    return new InvitationProcessManager(databaseConnectionProvider.get(), trackingInfoProvider.get());
  }

  /**
   * Static entry that wraps the two providers in a new factory; no manager is created until get()
   * is called.
   */
  public static Factory<InvitationProcessManager> create(
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<TrackingInfo> trackingInfoProvider) {
    return new InvitationProcessManager_Factory(databaseConnectionProvider, trackingInfoProvider);
  }
}
