/*
 * Gives Dagger the NotificationManagerCompat from LibModule.getNotificationManager. The module
 * method takes no arguments, so no Context flows through this class.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.support.v4.app.NotificationManagerCompat;

import dagger.internal.Factory;

public final class LibModule_GetNotificationManagerFactory implements Factory<NotificationManagerCompat> {
  private final LibModule module;

  public LibModule_GetNotificationManagerFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public NotificationManagerCompat get() {  
    NotificationManagerCompat provided = module.getNotificationManager();
    // Null is refused with NullPointerException at injection time.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<NotificationManagerCompat> create(LibModule module) {  
    return new LibModule_GetNotificationManagerFactory(module);
  }
}
