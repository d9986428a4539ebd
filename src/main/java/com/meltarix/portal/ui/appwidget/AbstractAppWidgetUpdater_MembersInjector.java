/*
 * Dagger members injector for AbstractAppWidgetUpdater: it holds one Provider per injected field
 * and, in injectMembers, takes a value from each to set context, appWidgetController and
 * trackerHelper. The static create method builds it from the three providers.
 */
package com.meltarix.portal.ui.appwidget;

import android.content.Context;

import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AbstractAppWidgetUpdater_MembersInjector implements MembersInjector<AbstractAppWidgetUpdater> {
  private final Provider<Context> contextProvider;

  private final Provider<AppWidgetController> appWidgetControllerProvider;

  private final Provider<Tracker> trackerHelperProvider;

  public AbstractAppWidgetUpdater_MembersInjector(
      Provider<Context> contextProvider,
      Provider<AppWidgetController> appWidgetControllerProvider,
      Provider<Tracker> trackerHelperProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null provider fails
    // later, inside injectMembers.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert appWidgetControllerProvider != null;
    this.appWidgetControllerProvider = appWidgetControllerProvider;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(AbstractAppWidgetUpdater instance) {
    // A null target is rejected with a NullPointerException before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are written directly, which works because they are protected and this class sits in
    // the same package.
    instance.context = contextProvider.get();
    instance.appWidgetController = appWidgetControllerProvider.get();
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<AbstractAppWidgetUpdater> create(
      Provider<Context> contextProvider,
      Provider<AppWidgetController> appWidgetControllerProvider,
      Provider<Tracker> trackerHelperProvider) {
    return new AbstractAppWidgetUpdater_MembersInjector(
        contextProvider, appWidgetControllerProvider, trackerHelperProvider);
  }
}
