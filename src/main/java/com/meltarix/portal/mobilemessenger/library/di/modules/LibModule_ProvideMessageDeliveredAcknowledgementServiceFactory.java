/*
 * Produces the MessageAcknowledger by feeding a GcmNetworkManager and a cursor-based
 * DatabaseConnection into LibModule.provideMessageDeliveredAcknowledgementService. The three
 * fields are fixed at construction and read only by get(), which calls the module again on every
 * call. create() builds the factory the same way the constructor does.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageAcknowledger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvideMessageDeliveredAcknowledgementServiceFactory
  implements Factory<MessageAcknowledger>
{
  private final LibModule module;
  private final Provider<GcmNetworkManager> gcmNetworkManagerProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  
  public LibModule_ProvideMessageDeliveredAcknowledgementServiceFactory(LibModule module, Provider<GcmNetworkManager> gcmNetworkManagerProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider)
  {
    assert (module != null);
    this.module = module;
    assert (gcmNetworkManagerProvider != null);
    this.gcmNetworkManagerProvider = gcmNetworkManagerProvider;
    assert (databaseConnectionProvider != null);
    this.databaseConnectionProvider = databaseConnectionProvider;
  }
  
  @Override
  public MessageAcknowledger get()
  {
    // The provided type is the MessageAcknowledger interface; which implementation comes back is
    // decided by the module method, not here.
    MessageAcknowledger messageAcknowledger = module.provideMessageDeliveredAcknowledgementService(gcmNetworkManagerProvider.get(), databaseConnectionProvider.get());
    // Null is treated as a wiring error and turned at once into a NullPointerException with a
    // fixed message.
    if (messageAcknowledger == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return messageAcknowledger;
  }
  
  public static Factory<MessageAcknowledger> create(LibModule module, Provider<GcmNetworkManager> gcmNetworkManagerProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider)
  {
    return new LibModule_ProvideMessageDeliveredAcknowledgementServiceFactory(module, gcmNetworkManagerProvider, databaseConnectionProvider);
  }
}
