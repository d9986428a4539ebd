/*
 * Fills the four injected fields of ProfilePictureActionsFragment with values from its providers.
 * Each injectMembers call first lets the BoundFragment injector fill the inherited members, then
 * asks every provider for a fresh value. The create factory gives the same result as the
 * constructor.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class ProfilePictureActionsFragment_MembersInjector implements MembersInjector<ProfilePictureActionsFragment> {
  private final MembersInjector<BoundFragment> supertypeInjector;
  private final Provider<Directories> directoriesProvider;
  private final Provider<PicassoEncrypted> picassoEncryptedProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<EventBus> eventBusProvider;

  public ProfilePictureActionsFragment_MembersInjector(
      MembersInjector<BoundFragment> supertypeInjector,
      Provider<Directories> directoriesProvider,
      Provider<PicassoEncrypted> picassoEncryptedProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<EventBus> eventBusProvider) {  
    // These assertions run only when assertions are enabled. Otherwise null providers are stored
    // without a check.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert directoriesProvider != null;
    this.directoriesProvider = directoriesProvider;
    assert picassoEncryptedProvider != null;
    this.picassoEncryptedProvider = picassoEncryptedProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(ProfilePictureActionsFragment instance) {
    // Fails early with a clear message instead of a later NullPointerException inside the
    // supertype injector.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The superclass members are injected first, then this class's fields, each from its own
    // provider's get().
    supertypeInjector.injectMembers(instance);
    instance.directories = directoriesProvider.get();
    instance.picassoEncrypted = picassoEncryptedProvider.get();
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<ProfilePictureActionsFragment> create(
      MembersInjector<BoundFragment> supertypeInjector,
      Provider<Directories> directoriesProvider,
      Provider<PicassoEncrypted> picassoEncryptedProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<EventBus> eventBusProvider) {  
    return new ProfilePictureActionsFragment_MembersInjector(supertypeInjector, directoriesProvider, picassoEncryptedProvider, messengerSettingsProvider, eventBusProvider);
  }
}
