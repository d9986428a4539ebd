/*
 * Fills the injected fields of OtherUserProfileFragment, with one Provider per dependency. The
 * constructor and the static create factory only store the providers. injectMembers first runs the
 * Fragment supertype injector and then assigns each field from its provider's get(). Whether
 * instances are shared across fragments therefore depends on how each provider is scoped. The
 * fields are assigned directly, so they must stay non-private and in this package, and a field
 * added to the fragment is filled only if a matching provider and assignment exist here.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class OtherUserProfileFragment_MembersInjector implements MembersInjector<OtherUserProfileFragment> {
  /**
   * Runs any injection declared for the Fragment base type before this class's own fields are set.
   */
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;
  private final Provider<ProfilePictureLoader> profilePictureLoaderProvider;
  private final Provider<EncryptedDataManager> encryptedDataManagerProvider;
  private final Provider<EventBus> eventBusProvider;
  private final Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider;

  public OtherUserProfileFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<EncryptedDataManager> encryptedDataManagerProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider) {  
    // These checks use assert, so they take effect only when the JVM runs with assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
    assert profilePictureLoaderProvider != null;
    this.profilePictureLoaderProvider = profilePictureLoaderProvider;
    assert encryptedDataManagerProvider != null;
    this.encryptedDataManagerProvider = encryptedDataManagerProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert profileActivityClassProvider != null;
    this.profileActivityClassProvider = profileActivityClassProvider;
  }

  @Override
  public void injectMembers(OtherUserProfileFragment instance) {
    // Unlike the constructor's asserts, this check always runs and fails fast with a descriptive
    // exception.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype goes first so base-class members are in place before the subclass fields.
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection, so each fragment instance receives whatever its provider
    // returns at that moment.
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.dynamicDataProvider = dynamicDataProvider.get();
    instance.profilePictureLoader = profilePictureLoaderProvider.get();
    instance.encryptedDataManager = encryptedDataManagerProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.profileActivityClass = profileActivityClassProvider.get();
  }

  /**
   * Static factory with the same arguments as the constructor.
   */
  public static MembersInjector<OtherUserProfileFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<EncryptedDataManager> encryptedDataManagerProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider) {  
    return new OtherUserProfileFragment_MembersInjector(supertypeInjector, databaseConnectionProvider, dynamicDataProvider, profilePictureLoaderProvider, encryptedDataManagerProvider, eventBusProvider, profileActivityClassProvider);
  }
}
