/*
 * Injects the fields of a FolderOperationTaskFragment: injectMembers first hands the instance to
 * the AbstractDialogFragment injector, then sets commandFactory from its provider, asking the
 * provider again on every call.
 */
package com.meltarix.portal.k9ui.fragment;

import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.commands.mail.CommandFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FolderOperationTaskFragment_MembersInjector implements MembersInjector<FolderOperationTaskFragment> {
  private final MembersInjector<AbstractDialogFragment> supertypeInjector;
  private final Provider<CommandFactory> commandFactoryProvider;

  public FolderOperationTaskFragment_MembersInjector(
      MembersInjector<AbstractDialogFragment> supertypeInjector,
      Provider<CommandFactory> commandFactoryProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null argument is
    // stored as is.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert commandFactoryProvider != null;
    this.commandFactoryProvider = commandFactoryProvider;
  }

  @Override
  public void injectMembers(FolderOperationTaskFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before this class's own field, so the fragment is complete
    // only after both steps.
    supertypeInjector.injectMembers(instance);
    instance.commandFactory = commandFactoryProvider.get();
  }

  public static MembersInjector<FolderOperationTaskFragment> create(
      MembersInjector<AbstractDialogFragment> supertypeInjector,
      Provider<CommandFactory> commandFactoryProvider) {
    return new FolderOperationTaskFragment_MembersInjector(
        supertypeInjector, commandFactoryProvider);
  }
}
