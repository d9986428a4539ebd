/*
 * Fills the five injectable fields of a TrustedUsersFragment, the profile activity class among
 * them. The constructor and create only store an injector for the inherited Fragment part and one
 * Provider for each field. injectMembers rejects a null fragment, runs the parent injector first,
 * then calls get() on each provider and assigns the result to the matching package-private field.
 * The fragment calls this through its component in onCreate, so none of these fields is set before
 * that point.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class TrustedUsersFragment_MembersInjector implements MembersInjector<TrustedUsersFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<ProfilePictureLoader> profilePictureLoaderProvider;
  private final Provider<EventBus> eventBusProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;
  private final Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider;

  public TrustedUsersFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<EventBus> eventBusProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider) {
    // The asserts check only when Java assertions are enabled; otherwise a null provider is stored
    // and fails later with a NullPointerException at its get() call in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert profilePictureLoaderProvider != null;
    this.profilePictureLoaderProvider = profilePictureLoaderProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
    assert profileActivityClassProvider != null;
    this.profileActivityClassProvider = profileActivityClassProvider;
  }

  @Override
  public void injectMembers(TrustedUsersFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited fields are filled first, so the Fragment part is complete before the fields
    // declared in TrustedUsersFragment are set.
    supertypeInjector.injectMembers(instance);
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.profilePictureLoader = profilePictureLoaderProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.dynamicDataProvider = dynamicDataProvider.get();
    // profileActivityClass takes whatever class the provider returns, bound in the component with
    // the ProfileActivity qualifier, and it must extend AppCompatActivity.
    instance.profileActivityClass = profileActivityClassProvider.get();
  }

  /**
   * Returns a new injector holding the given arguments in constructor order; none of the providers
   * is called until injectMembers runs.
   */
  public static MembersInjector<TrustedUsersFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<EventBus> eventBusProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider) {
    return new TrustedUsersFragment_MembersInjector(
        supertypeInjector,
        databaseConnectionProvider,
        profilePictureLoaderProvider,
        eventBusProvider,
        dynamicDataProvider,
        profileActivityClassProvider);
  }
}
