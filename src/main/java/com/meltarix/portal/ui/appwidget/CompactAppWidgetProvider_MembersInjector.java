/*
 * Implements Dagger's MembersInjector for CompactAppWidgetProvider. It first lets the supertype
 * injector fill inherited members, then sets appWidgetUpdater from the Provider. Each injection
 * calls get() again, so the Provider decides whether the instance is new or shared.
 */
package com.meltarix.portal.ui.appwidget;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CompactAppWidgetProvider_MembersInjector implements MembersInjector<CompactAppWidgetProvider> {
  private final MembersInjector<android.appwidget.AppWidgetProvider> supertypeInjector;
  private final Provider<CompactAppWidgetUpdater> appWidgetUpdaterProvider;

  public CompactAppWidgetProvider_MembersInjector(
      MembersInjector<android.appwidget.AppWidgetProvider> supertypeInjector,
      Provider<CompactAppWidgetUpdater> appWidgetUpdaterProvider) {
    // These asserts run only when Java assertions are enabled; otherwise null arguments are stored
    // without a check.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert appWidgetUpdaterProvider != null;
    this.appWidgetUpdaterProvider = appWidgetUpdaterProvider;
  }

  @Override
  public void injectMembers(CompactAppWidgetProvider instance) {
    // Fails with a clear message before any member is written.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.appWidgetUpdater = appWidgetUpdaterProvider.get();
  }

  public static MembersInjector<CompactAppWidgetProvider> create(
      MembersInjector<android.appwidget.AppWidgetProvider> supertypeInjector,
      Provider<CompactAppWidgetUpdater> appWidgetUpdaterProvider) {  
      return new CompactAppWidgetProvider_MembersInjector(supertypeInjector, appWidgetUpdaterProvider);
  }
}
