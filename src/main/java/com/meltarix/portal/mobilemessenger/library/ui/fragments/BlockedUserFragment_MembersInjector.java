/*
 * Sets the three @Inject fields of BlockedUserFragment. It first lets the
 * CursorLoaderBoundFragment injector fill the inherited fields, then takes one value from each
 * provider. Instances come from create. The constructor's null checks are assert statements, so
 * they only fire when assertions are enabled. Direct field assignment works because the target
 * fields are package-visible and this class shares their package.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BlockedUserFragment_MembersInjector
    implements MembersInjector<BlockedUserFragment> {
  /**
   * Injector for the base class, run before this class's own fields are set.
   */
  private final MembersInjector<CursorLoaderBoundFragment> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<ProfilePictureLoader> profilePictureLoaderProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;

  public BlockedUserFragment_MembersInjector(
      MembersInjector<CursorLoaderBoundFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<DynamicDataProvider> dynamicDataProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert profilePictureLoaderProvider != null;
    this.profilePictureLoaderProvider = profilePictureLoaderProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
  }

  @Override
  public void injectMembers(BlockedUserFragment instance) {
    // A null target fails immediately with a descriptive NullPointerException instead of inside an
    // assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base class fields first, so the whole fragment is populated in superclass-then-subclass
    // order.
    supertypeInjector.injectMembers(instance);
    // Each call asks the provider anew; whether it yields a shared or a new object depends on the
    // provider's binding.
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.profilePictureLoader = profilePictureLoaderProvider.get();
    instance.dynamicDataProvider = dynamicDataProvider.get();
  }

  /**
   * Static factory that passes its four arguments straight to the constructor.
   */
  public static MembersInjector<BlockedUserFragment> create(
      MembersInjector<CursorLoaderBoundFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<DynamicDataProvider> dynamicDataProvider) {
    return new BlockedUserFragment_MembersInjector(
        supertypeInjector, databaseConnectionProvider, profilePictureLoaderProvider, dynamicDataProvider);
  }
}
