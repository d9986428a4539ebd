/*
 * Fills the four injectable fields of a ProductCommunicationController (database, context, HTTP
 * client and message builder) from Dagger providers. The providers are fixed at construction, and
 * injectMembers assigns each field from its provider every time it is called.
 */
package com.meltarix.portal.pcl.controller;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

import retrofit.client.OkClient;

public final class ProductCommunicationController_MembersInjector
  implements MembersInjector<ProductCommunicationController>
{
  private final Provider<PCLDatabase> databaseProvider;
  private final Provider<Context> contextProvider;
  private final Provider<OkClient> clientProvider;
  private final Provider<PCLMessageBuilder> messageBuilderProvider;
  
  /**
   * The null checks only run when Java assertions are enabled.
   */
  public ProductCommunicationController_MembersInjector(Provider<PCLDatabase> databaseProvider, Provider<Context> contextProvider, Provider<OkClient> clientProvider, Provider<PCLMessageBuilder> messageBuilderProvider)
  {
    assert (databaseProvider != null);
    this.databaseProvider = databaseProvider;
    assert (contextProvider != null);
    this.contextProvider = contextProvider;
    assert (clientProvider != null);
    this.clientProvider = clientProvider;
    assert (messageBuilderProvider != null);
    this.messageBuilderProvider = messageBuilderProvider;
  }
  
  /**
   * Calls get() on each provider for each injection, so whether controllers share an instance
   * depends on how each provider is scoped.
   */
  @Override
  public void injectMembers(ProductCommunicationController instance)
  {
    // Fails before any field is assigned, so a rejected call leaves nothing partly set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.database = this.databaseProvider.get();
    instance.context = this.contextProvider.get();
    instance.client = this.clientProvider.get();
    instance.messageBuilder = this.messageBuilderProvider.get();
  }
  
  /**
   * Static factory that does the same as the constructor.
   */
  public static MembersInjector<ProductCommunicationController> create(Provider<PCLDatabase> databaseProvider, Provider<Context> contextProvider, Provider<OkClient> clientProvider, Provider<PCLMessageBuilder> messageBuilderProvider)
  {
    return new ProductCommunicationController_MembersInjector(databaseProvider, contextProvider, clientProvider, messageBuilderProvider);
  }
}
