/*
 * Supplies ForceUpdateCommand's injected controller. create wraps the AsyncCommand superclass
 * injector and a controller provider. injectMembers rejects a null instance, delegates the
 * inherited members to the superclass injector, and then assigns forceUpdateController from the
 * provider. Because the provider is called on each injection, whether commands share a controller
 * depends on that provider's scope.
 */
package com.meltarix.portal.commands.forceupdate;

import com.meltarix.portal.android.lib.forceupdate.ForceUpdateController;
import com.meltarix.portal.commands.AsyncCommand;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ForceUpdateCommand_MembersInjector implements MembersInjector<ForceUpdateCommand> {
  private final MembersInjector<AsyncCommand<Void>> supertypeInjector;

  private final Provider<ForceUpdateController> forceUpdateControllerProvider;

  public ForceUpdateCommand_MembersInjector(
      MembersInjector<AsyncCommand<Void>> supertypeInjector,
      Provider<ForceUpdateController> forceUpdateControllerProvider) {
    // These asserts only run when assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert forceUpdateControllerProvider != null;
    this.forceUpdateControllerProvider = forceUpdateControllerProvider;
  }

  @Override
  public void injectMembers(ForceUpdateCommand instance) {
    // The explicit check gives a clear message instead of failing later on a field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Assigned after the superclass injection, matching the order used for the inherited members.
    instance.forceUpdateController = forceUpdateControllerProvider.get();
  }

  public static MembersInjector<ForceUpdateCommand> create(
      MembersInjector<AsyncCommand<Void>> supertypeInjector,
      Provider<ForceUpdateController> forceUpdateControllerProvider) {
    return new ForceUpdateCommand_MembersInjector(supertypeInjector, forceUpdateControllerProvider);
  }
}
