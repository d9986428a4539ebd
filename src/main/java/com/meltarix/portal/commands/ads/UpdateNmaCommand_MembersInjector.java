/*
 * Supplies UpdateNmaCommand's injected field. create builds an injector from the superclass
 * injector and a Context provider. injectMembers first lets the SyncCommand injector fill the
 * inherited members, then sets context from the provider. The provider is queried on each
 * injection, so every command instance gets whatever Context it returns at that moment.
 */
package com.meltarix.portal.commands.ads;

import android.content.Context;

import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.commands.SyncCommand;

import dagger.MembersInjector;

import java.util.List;

import javax.inject.Provider;

public final class UpdateNmaCommand_MembersInjector implements MembersInjector<UpdateNmaCommand> {
  private final MembersInjector<SyncCommand<List<NativeMessageAdResponse>>> supertypeInjector;

  private final Provider<Context> contextProvider;

  public UpdateNmaCommand_MembersInjector(
      MembersInjector<SyncCommand<List<NativeMessageAdResponse>>> supertypeInjector,
      Provider<Context> contextProvider) {
    // An assert is only checked when assertions are enabled; otherwise a null provider is stored
    // and fails later, in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(UpdateNmaCommand instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The superclass members are filled before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.context = contextProvider.get();
  }

  public static MembersInjector<UpdateNmaCommand> create(
      MembersInjector<SyncCommand<List<NativeMessageAdResponse>>> supertypeInjector,
      Provider<Context> contextProvider) {
    return new UpdateNmaCommand_MembersInjector(supertypeInjector, contextProvider);
  }
}
