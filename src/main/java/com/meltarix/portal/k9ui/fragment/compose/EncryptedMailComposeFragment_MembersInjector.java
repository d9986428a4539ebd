/*
 * Fills the injected members of an EncryptedMailComposeFragment: the MailComposeFragment injector
 * runs first, then a Tracker from its provider goes into the subclass's own trackerHelper field,
 * which hides the superclass field of the same name. create only wraps the constructor; null
 * arguments fail the assertions and a null instance throws NullPointerException.
 */
package com.meltarix.portal.k9ui.fragment.compose;

import com.meltarix.portal.tracking.Tracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EncryptedMailComposeFragment_MembersInjector implements MembersInjector<EncryptedMailComposeFragment> {
  private final MembersInjector<MailComposeFragment> supertypeInjector;
  private final Provider<Tracker> trackerHelperProvider;

  public EncryptedMailComposeFragment_MembersInjector(
      MembersInjector<MailComposeFragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert trackerHelperProvider != null;
    this.trackerHelperProvider = trackerHelperProvider;
  }

  @Override
  public void injectMembers(EncryptedMailComposeFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.trackerHelper = trackerHelperProvider.get();
  }

  public static MembersInjector<EncryptedMailComposeFragment> create(
      MembersInjector<MailComposeFragment> supertypeInjector,
      Provider<Tracker> trackerHelperProvider) {
    return new EncryptedMailComposeFragment_MembersInjector(supertypeInjector, trackerHelperProvider);
  }
}
