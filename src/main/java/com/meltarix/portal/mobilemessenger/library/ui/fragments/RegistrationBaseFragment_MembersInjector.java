/*
 * Fills the two injected fields of RegistrationBaseFragment from providers, after first running
 * the injector for the Fragment supertype. The constructor and create only store the three
 * collaborators. Their null asserts take effect only when Java assertions are enabled. Each
 * injectMembers call asks each provider again through get().
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.support.v4.app.Fragment;

import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegistrationBaseFragment_MembersInjector implements MembersInjector<RegistrationBaseFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<RegistrationManager> registrationManagerProvider;
  private final Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider;

  public RegistrationBaseFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<RegistrationManager> registrationManagerProvider,
      Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert registrationManagerProvider != null;
    this.registrationManagerProvider = registrationManagerProvider;
    assert privatePublicKeyEncryptionProvider != null;
    this.privatePublicKeyEncryptionProvider = privatePublicKeyEncryptionProvider;
  }

  @Override
  public void injectMembers(RegistrationBaseFragment instance) {
    // A null instance is rejected before any field is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected first, then this class's two fields.
    supertypeInjector.injectMembers(instance);
    instance.registrationManager = registrationManagerProvider.get();
    instance.privatePublicKeyEncryption = privatePublicKeyEncryptionProvider.get();
  }

  public static MembersInjector<RegistrationBaseFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<RegistrationManager> registrationManagerProvider,
      Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider) {
    return new RegistrationBaseFragment_MembersInjector(
        supertypeInjector, registrationManagerProvider, privatePublicKeyEncryptionProvider);
  }
}
