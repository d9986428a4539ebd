/*
 * Hands Dagger the EventBus returned by LibModule.getEventBus. Whether every caller shares one bus
 * is up to the module, since nothing is cached here.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import dagger.internal.Factory;
import de.greenrobot.event.EventBus;

public final class LibModule_GetEventBusFactory implements Factory<EventBus> {
  private final LibModule module;

  public LibModule_GetEventBusFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public EventBus get() {  
    EventBus provided = module.getEventBus();
    // A null bus fails fast with NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<EventBus> create(LibModule module) {  
    return new LibModule_GetEventBusFactory(module);
  }
}
