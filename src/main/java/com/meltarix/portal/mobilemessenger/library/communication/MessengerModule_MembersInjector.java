/*
 * MembersInjector for the MessengerModule enum. After the Enum supertype's injector runs, it
 * stores the tracker Provider itself and resolves the executor with a single get().
 * MessengerModule.initMessenger triggers it through the component before using either field.
 */
package com.meltarix.portal.mobilemessenger.library.communication;

import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;

import dagger.MembersInjector;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class MessengerModule_MembersInjector implements MembersInjector<MessengerModule> {
  private final MembersInjector<Enum<MessengerModule>> supertypeInjector;
  private final Provider<BrainTracker> brainTrackerProvider;
  private final Provider<ExecutorService> threadPoolProvider;

  public MessengerModule_MembersInjector(
      MembersInjector<Enum<MessengerModule>> supertypeInjector,
      Provider<BrainTracker> brainTrackerProvider,
      Provider<ExecutorService> threadPoolProvider) {
    // Assertions fire only when enabled at runtime; otherwise a null argument surfaces later when
    // it is used.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert brainTrackerProvider != null;
    this.brainTrackerProvider = brainTrackerProvider;
    assert threadPoolProvider != null;
    this.threadPoolProvider = threadPoolProvider;
  }

  @Override
  public void injectMembers(MessengerModule instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The Provider is assigned as it is, so no BrainTracker is built during injection, while
    // threadPool below is obtained at once.
    instance.brainTrackerProvider = brainTrackerProvider;
    instance.threadPool = threadPoolProvider.get();
  }

  public static MembersInjector<MessengerModule> create(
      MembersInjector<Enum<MessengerModule>> supertypeInjector,
      Provider<BrainTracker> brainTrackerProvider,
      Provider<ExecutorService> threadPoolProvider) {
    return new MessengerModule_MembersInjector(
        supertypeInjector, brainTrackerProvider, threadPoolProvider);
  }
}
