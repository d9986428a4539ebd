/*
 * Fills the injected members of RegistrationVerificationCodeFragment: first everything
 * RegistrationBaseFragment declares, through the supertype injector, then
 * privatePublicKeyEncryption from its provider.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegistrationVerificationCodeFragment_MembersInjector implements MembersInjector<RegistrationVerificationCodeFragment> {
  private final MembersInjector<RegistrationBaseFragment> supertypeInjector;
  private final Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider;

  /**
   * The asserts check for null providers only when the JVM runs with assertions enabled; otherwise
   * null is stored.
   */
  public RegistrationVerificationCodeFragment_MembersInjector(MembersInjector<RegistrationBaseFragment> supertypeInjector, Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert privatePublicKeyEncryptionProvider != null;
    this.privatePublicKeyEncryptionProvider = privatePublicKeyEncryptionProvider;
  }

  @Override
  public void injectMembers(RegistrationVerificationCodeFragment instance) {  
    // A null fragment fails at once with NullPointerException, before any member is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class members are set first, then this class's field, with a fresh get() on each call.
    supertypeInjector.injectMembers(instance);
    instance.privatePublicKeyEncryption = privatePublicKeyEncryptionProvider.get();
  }

  /**
   * Static factory that only wraps the constructor.
   */
  public static MembersInjector<RegistrationVerificationCodeFragment> create(MembersInjector<RegistrationBaseFragment> supertypeInjector, Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider) {  
      return new RegistrationVerificationCodeFragment_MembersInjector(supertypeInjector, privatePublicKeyEncryptionProvider);
  }
}
