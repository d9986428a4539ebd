/*
 * Fills the single injected field of PictureFragment, after first running the Fragment supertype
 * injector. The constructor and create only store the two arguments. injectMembers assigns the
 * field with a fresh provider get() each time it is called.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.support.v4.app.Fragment;

import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PictureFragment_MembersInjector implements MembersInjector<PictureFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<PicassoEncrypted> picassoEncryptedProvider;

  public PictureFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<PicassoEncrypted> picassoEncryptedProvider) {  
    // These checks take effect only with assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert picassoEncryptedProvider != null;
    this.picassoEncryptedProvider = picassoEncryptedProvider;
  }

  @Override
  public void injectMembers(PictureFragment instance) {
    // Always enforced, unlike the constructor's asserts.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The field is package-private in PictureFragment, which lets this same-package class assign
    // it directly.
    instance.picassoEncrypted = picassoEncryptedProvider.get();
  }

  public static MembersInjector<PictureFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<PicassoEncrypted> picassoEncryptedProvider) {  
    return new PictureFragment_MembersInjector(supertypeInjector, picassoEncryptedProvider);
  }
}
