/*
 * Dagger members injector for AppWidgetProvider: injectMembers first runs the injector for the
 * platform AppWidgetProvider supertype, then assigns a fresh AppWidgetUpdater from its provider.
 * The constructor only stores both collaborators, and create builds an instance from them.
 */
package com.meltarix.portal.ui.appwidget;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppWidgetProvider_MembersInjector implements MembersInjector<AppWidgetProvider> {
  private final MembersInjector<android.appwidget.AppWidgetProvider> supertypeInjector;

  private final Provider<AppWidgetUpdater> appWidgetUpdaterProvider;

  public AppWidgetProvider_MembersInjector(
      MembersInjector<android.appwidget.AppWidgetProvider> supertypeInjector,
      Provider<AppWidgetUpdater> appWidgetUpdaterProvider) {
    // These null checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert appWidgetUpdaterProvider != null;
    this.appWidgetUpdaterProvider = appWidgetUpdaterProvider;
  }

  @Override
  public void injectMembers(AppWidgetProvider instance) {
    // A null target is rejected before either injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.appWidgetUpdater = appWidgetUpdaterProvider.get();
  }

  public static MembersInjector<AppWidgetProvider> create(
      MembersInjector<android.appwidget.AppWidgetProvider> supertypeInjector,
      Provider<AppWidgetUpdater> appWidgetUpdaterProvider) {
    return new AppWidgetProvider_MembersInjector(supertypeInjector, appWidgetUpdaterProvider);
  }
}
