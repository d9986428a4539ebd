/*
 * Fills MessengerIdFragment's five injected fields from providers after the BoundFragment injector
 * has filled the inherited members. The constructor keeps one supertype injector and five
 * providers, each asserted non-null; create is a static factory taking the same arguments.
 * injectMembers calls get on every provider each time it runs, so each injection receives whatever
 * instance its provider supplies at that moment.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessengerIdFragment_MembersInjector implements MembersInjector<MessengerIdFragment> {
  /**
   * Runs before the subclass fields are set, so inherited members are ready first.
   */
  private final MembersInjector<BoundFragment> supertypeInjector;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<EncryptedDataManager> encryptedDataManagerProvider;
  private final Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;

  public MessengerIdFragment_MembersInjector(
      MembersInjector<BoundFragment> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<EncryptedDataManager> encryptedDataManagerProvider,
      Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider) {
    // These asserts only check when JVM assertions are enabled; otherwise a null provider fails
    // later, on its first get.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert encryptedDataManagerProvider != null;
    this.encryptedDataManagerProvider = encryptedDataManagerProvider;
    assert privatePublicKeyEncryptionProvider != null;
    this.privatePublicKeyEncryptionProvider = privatePublicKeyEncryptionProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
  }

  @Override
  public void injectMembers(MessengerIdFragment instance) {
    // A null target is rejected up front with a clear message instead of failing at the first
    // field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The fragment's injected fields have package access, which lets this class in the same
    // package assign them directly.
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.encryptedDataManager = encryptedDataManagerProvider.get();
    instance.privatePublicKeyEncryption = privatePublicKeyEncryptionProvider.get();
    instance.dynamicDataProvider = dynamicDataProvider.get();
  }

  /**
   * Same as calling the constructor; exposed as the static entry point for building this injector.
   */
  public static MembersInjector<MessengerIdFragment> create(
      MembersInjector<BoundFragment> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<EncryptedDataManager> encryptedDataManagerProvider,
      Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider) {
    return new MessengerIdFragment_MembersInjector(
        supertypeInjector,
        messengerSettingsProvider,
        databaseConnectionProvider,
        encryptedDataManagerProvider,
        privatePublicKeyEncryptionProvider,
        dynamicDataProvider);
  }
}
