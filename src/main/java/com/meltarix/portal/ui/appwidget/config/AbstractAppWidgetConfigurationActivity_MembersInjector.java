/*
 * Dagger member injector for the configuration activity: injectMembers first runs the BaseActivity
 * injector on the instance, then assigns trackerHelper from its provider.
 */
package com.meltarix.portal.ui.appwidget.config;

import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.BaseActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AbstractAppWidgetConfigurationActivity_MembersInjector implements MembersInjector<AbstractAppWidgetConfigurationActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public AbstractAppWidgetConfigurationActivity_MembersInjector(MembersInjector<BaseActivity> supertypeInjector, Provider<Tracker> trackerHelperProvider) {  
    // These asserts check the arguments only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(AbstractAppWidgetConfigurationActivity instance) {  
    // A null instance fails fast with a NullPointerException before any injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are filled before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  /**
   * Static factory that does the same as the constructor.
   */
  public static MembersInjector<AbstractAppWidgetConfigurationActivity> create(MembersInjector<BaseActivity> supertypeInjector, Provider<Tracker> trackerHelperProvider) {    return new AbstractAppWidgetConfigurationActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }

}
