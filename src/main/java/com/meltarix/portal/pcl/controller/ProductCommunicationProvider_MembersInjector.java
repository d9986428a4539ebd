/*
 * Injects the PCLDatabase and the Tracker into a ProductCommunicationProvider's database and
 * trackerHelper fields, taking both values from Dagger providers supplied at construction.
 */
package com.meltarix.portal.pcl.controller;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProductCommunicationProvider_MembersInjector
  implements MembersInjector<ProductCommunicationProvider>
{
  private final Provider<PCLDatabase> databaseProvider;
  private final Provider<Tracker> trackerHelperProvider;
  
  /**
   * The null checks only run when Java assertions are enabled.
   */
  public ProductCommunicationProvider_MembersInjector(Provider<PCLDatabase> databaseProvider, Provider<Tracker> trackerHelperProvider)
  {
    assert (databaseProvider != null);
    this.databaseProvider = databaseProvider;
    assert (trackerHelperProvider != null);
    this.trackerHelperProvider = trackerHelperProvider;
  }
  
  /**
   * Each call gets fresh values from both providers; a null instance is rejected before any
   * assignment.
   */
  @Override
  public void injectMembers(ProductCommunicationProvider instance)
  {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.database = this.databaseProvider.get();
    instance.trackerHelper = this.trackerHelperProvider.get();
  }
  
  /**
   * Static factory that does the same as the constructor.
   */
  public static MembersInjector<ProductCommunicationProvider> create(Provider<PCLDatabase> databaseProvider, Provider<Tracker> trackerHelperProvider)
  {
    return new ProductCommunicationProvider_MembersInjector(databaseProvider, trackerHelperProvider);
  }
}
