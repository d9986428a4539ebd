/*
 * Fills the injected fields of MessageDeliveredAcknowledgeTaskService. It sets the base class's
 * members first through the supertype injector, then the protocol and the database connection,
 * each taken fresh from its provider on every call.
 */
package com.meltarix.portal.mobilemessenger.library.messaging;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessageDeliveredAcknowledgeTaskService_MembersInjector implements  MembersInjector<MessageDeliveredAcknowledgeTaskService> {
  private final MembersInjector<BoundGcmTaskService> supertypeInjector;
  private final Provider<Protocol> protocolProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;

  public MessageDeliveredAcknowledgeTaskService_MembersInjector(
      MembersInjector<BoundGcmTaskService> supertypeInjector,
      Provider<Protocol> protocolProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider) {  
    // These assertions take effect only when enabled at runtime; otherwise the providers are not
    // checked.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert protocolProvider != null;
    this.protocolProvider = protocolProvider;  
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
  }

  @Override
  public void injectMembers(MessageDeliveredAcknowledgeTaskService instance) {  
    // A null instance is rejected explicitly, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.protocol = protocolProvider.get();
    instance.databaseConnection = databaseConnectionProvider.get();
  }

  /**
   * Static entry that pairs the supertype injector with the two providers; nothing is injected
   * until injectMembers is called.
   */
  public static MembersInjector<MessageDeliveredAcknowledgeTaskService> create(
      MembersInjector<BoundGcmTaskService> supertypeInjector,
      Provider<Protocol> protocolProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider) {  
    return new MessageDeliveredAcknowledgeTaskService_MembersInjector(supertypeInjector, protocolProvider, databaseConnectionProvider);
  }
}
