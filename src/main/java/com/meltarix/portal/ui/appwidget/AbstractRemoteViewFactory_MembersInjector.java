/*
 * Sets the context field of an AbstractRemoteViewFactory from a Provider each time injectMembers
 * is called; create wraps a provider in a new injector.
 */
package com.meltarix.portal.ui.appwidget;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AbstractRemoteViewFactory_MembersInjector implements MembersInjector<AbstractRemoteViewFactory> {
  private final Provider<Context> contextProvider;

  public AbstractRemoteViewFactory_MembersInjector(
      Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(AbstractRemoteViewFactory instance) {
    // A null target is refused with a NullPointerException before the provider is asked for
    // anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }

  public static MembersInjector<AbstractRemoteViewFactory> create(
      Provider<Context> contextProvider) {
    return new AbstractRemoteViewFactory_MembersInjector(contextProvider);
  }
}
