/*
 * Fills the injected members of an UploadService. It first runs the injector for the IntentService
 * supertype, then sets localFileHelper and eventBus from their providers. The providers are read
 * again on every injectMembers call, so whether two services get the same objects depends on how
 * each provider is scoped.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.app.IntentService;

import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class UploadService_MembersInjector implements MembersInjector<UploadService> {
  private final MembersInjector<IntentService> supertypeInjector;
  private final Provider<LocalFileHelper> localFileHelperProvider;
  private final Provider<EventBus> eventBusProvider;

  public UploadService_MembersInjector(
      MembersInjector<IntentService> supertypeInjector,
      Provider<LocalFileHelper> localFileHelperProvider,
      Provider<EventBus> eventBusProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored here and fails later, on its first get() in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert localFileHelperProvider != null;
    this.localFileHelperProvider = localFileHelperProvider;  
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(UploadService instance) {  
    // A null instance is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are filled first, so the IntentService part is set up before the
    // UploadService fields.
    supertypeInjector.injectMembers(instance);
    // This works only because localFileHelper and eventBus have no access modifier in
    // UploadService, so this class must stay in the same package.
    instance.localFileHelper = localFileHelperProvider.get();
    instance.eventBus = eventBusProvider.get();
  }

  /**
   * A static factory that does exactly what the constructor does.
   */
  public static MembersInjector<UploadService> create(
      MembersInjector<IntentService> supertypeInjector,
      Provider<LocalFileHelper> localFileHelperProvider,
      Provider<EventBus> eventBusProvider) {  return new UploadService_MembersInjector(supertypeInjector, localFileHelperProvider, eventBusProvider);
  }
}
