/*
 * Fills the injectable fields of a ChatFragment. The constructor stores one supertype injector and
 * eleven providers. injectMembers first lets the supertype injector fill the fields that
 * ChatFragment inherits from CursorLoaderBoundFragment, then sets each of its own eleven fields
 * from its provider's get(). Every call to injectMembers asks every provider again, so whether a
 * field receives a shared object or a fresh one depends on how that provider was bound. The static
 * create method builds the same injector as the constructor, with the same argument order.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.manager.InvitationProcessManager;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class ChatFragment_MembersInjector implements MembersInjector<ChatFragment> {
  /**
   * Handles the inherited fields. Passing it a ChatFragment compiles only because ChatFragment is
   * a CursorLoaderBoundFragment.
   */
  private final MembersInjector<CursorLoaderBoundFragment> supertypeInjector;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;
  private final Provider<EventBus> eventBusProvider;
  private final Provider<NotificationHelper> notificationHelperProvider;
  private final Provider<PicassoEncrypted> picassoEncryptedProvider;
  private final Provider<ProfilePictureLoader> profilePictureLoaderProvider;
  /**
   * Supplies a Class object, not an activity instance, so the fragment receives an activity type
   * rather than a running activity.
   */
  private final Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider;
  private final Provider<FileTransferManager> fileTransferManagerProvider;
  private final Provider<LocalFileHelper> localFileHelperProvider;
  private final Provider<InvitationProcessManager> invitationProcessManagerProvider;

  /**
   * All twelve arguments are required, and their order must match the parameters of create, which
   * forwards to this constructor.
   */
  public ChatFragment_MembersInjector(
      MembersInjector<CursorLoaderBoundFragment> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<EventBus> eventBusProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<PicassoEncrypted> picassoEncryptedProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider,
      Provider<FileTransferManager> fileTransferManagerProvider,
      Provider<LocalFileHelper> localFileHelperProvider,
      Provider<InvitationProcessManager> invitationProcessManagerProvider) {
    // These checks run only when Java assertions are enabled. Otherwise a null provider is stored
    // and fails with a NullPointerException on the first injectMembers call.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert notificationHelperProvider != null;
    this.notificationHelperProvider = notificationHelperProvider;
    assert picassoEncryptedProvider != null;
    this.picassoEncryptedProvider = picassoEncryptedProvider;
    assert profilePictureLoaderProvider != null;
    this.profilePictureLoaderProvider = profilePictureLoaderProvider;
    assert profileActivityClassProvider != null;
    this.profileActivityClassProvider = profileActivityClassProvider;
    assert fileTransferManagerProvider != null;
    this.fileTransferManagerProvider = fileTransferManagerProvider;
    assert localFileHelperProvider != null;
    this.localFileHelperProvider = localFileHelperProvider;
    assert invitationProcessManagerProvider != null;
    this.invitationProcessManagerProvider = invitationProcessManagerProvider;
  }

  @Override
  public void injectMembers(ChatFragment instance) {
    // A null fragment is rejected before the supertype injector or any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs first so that inherited fields are set before the fragment's own. An exception thrown
    // here leaves every field below unset.
    supertypeInjector.injectMembers(instance);
    // Each field below is written directly, so it must be visible to this class, which is in the
    // same package as ChatFragment.
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.dynamicDataProvider = dynamicDataProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.notificationHelper = notificationHelperProvider.get();
    instance.picassoEncrypted = picassoEncryptedProvider.get();
    instance.profilePictureLoader = profilePictureLoaderProvider.get();
    // get() is called again on every injection, so a provider that creates objects gives each
    // fragment its own instance.
    instance.profileActivityClass = profileActivityClassProvider.get();
    instance.fileTransferManager = fileTransferManagerProvider.get();
    instance.localFileHelper = localFileHelperProvider.get();
    instance.invitationProcessManager = invitationProcessManagerProvider.get();
  }

  /**
   * Equivalent to the constructor, but it returns the interface type, so callers depend only on
   * MembersInjector<ChatFragment>.
   */
  public static MembersInjector<ChatFragment> create(
      MembersInjector<CursorLoaderBoundFragment> supertypeInjector,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<EventBus> eventBusProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<PicassoEncrypted> picassoEncryptedProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider,
      Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider,
      Provider<FileTransferManager> fileTransferManagerProvider,
      Provider<LocalFileHelper> localFileHelperProvider,
      Provider<InvitationProcessManager> invitationProcessManagerProvider) {
    return new ChatFragment_MembersInjector(supertypeInjector, messengerSettingsProvider, databaseConnectionProvider, dynamicDataProvider, eventBusProvider, notificationHelperProvider, picassoEncryptedProvider, profilePictureLoaderProvider, profileActivityClassProvider, fileTransferManagerProvider, localFileHelperProvider, invitationProcessManagerProvider);
  }
}
