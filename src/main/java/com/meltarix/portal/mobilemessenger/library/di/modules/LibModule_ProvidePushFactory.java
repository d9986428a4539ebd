/*
 * Supplies the Push object by combining a Context with MessengerSettings through
 * LibModule.providePush. The module and both providers are stored on construction and read only in
 * get(), and create() builds the same factory statically.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;

import com.meltarix.portal.android.lib.moduleintegrator.module.Push;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_ProvidePushFactory
  implements Factory<Push>
{
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  
  public LibModule_ProvidePushFactory(LibModule module, Provider<Context> contextProvider, Provider<MessengerSettings> messengerSettingsProvider)
  {
    assert (module != null);
    this.module = module;
    assert (contextProvider != null);
    this.contextProvider = contextProvider;
    assert (messengerSettingsProvider != null);
    this.messengerSettingsProvider = messengerSettingsProvider;
  }
  
  @Override
  public Push get()
  {
    // Context is resolved before MessengerSettings because Java evaluates call arguments left to
    // right; a null Push from the module ends in the NullPointerException below instead of
    // reaching the caller.
    Push push = module.providePush(contextProvider.get(), messengerSettingsProvider.get());
    if (push == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return push;
  }
  
  public static Factory<Push> create(LibModule module, Provider<Context> contextProvider, Provider<MessengerSettings> messengerSettingsProvider)
  {
    return new LibModule_ProvidePushFactory(module, contextProvider, messengerSettingsProvider);
  }
}
