/*
 * Dagger members injector for BaseActivity. injectMembers first runs the AppCompatActivity
 * injector, then sets trackerHelper from the provider, asking the provider again on every call.
 * The constructor's asserts check the providers only when Java assertions are enabled. A null
 * instance always throws NullPointerException.
 */
package com.meltarix.portal.ui;

import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public BaseActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<BaseActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new BaseActivity_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
