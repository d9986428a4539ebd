/*
 * Fills the injectable fields of a ChatListFragment in the same way. A supertype injector for
 * MultiCursorLoaderBoundFragment fills the inherited fields first. Then eleven providers, stored
 * by the constructor, supply the fragment's own fields in declaration order. Providers are asked
 * again on each injectMembers call, so their bindings decide whether fragments share objects.
 * create is a static factory that forwards its arguments unchanged to the constructor.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.android.lib.moduleintegrator.module.Push;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.configuration.PushRegistrationInfoHolder;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class ChatListFragment_MembersInjector implements MembersInjector<ChatListFragment> {
  /**
   * Delegating a ChatListFragment to this injector compiles only because ChatListFragment extends
   * MultiCursorLoaderBoundFragment.
   */
  private final MembersInjector<MultiCursorLoaderBoundFragment> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;
  private final Provider<EventBus> eventBusProvider;
  private final Provider<Clock> appClockProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<PicassoEncrypted> picassoEncryptedProvider;
  /**
   * Yields an activity Class object rather than an activity instance.
   */
  private final Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider;
  private final Provider<PushRegistrationInfoHolder> pushRegistrationInfoHolderProvider;
  /**
   * Typed by the Push interface, so the binding behind this provider decides which implementation
   * the fragment receives.
   */
  private final Provider<Push> messengerPushProvider;
  private final Provider<RegistrationManager> registrationManagerProvider;
  private final Provider<ProfilePictureLoader> profilePictureLoaderProvider;

  /**
   * Takes the supertype injector first and then the providers, in the order the fields are
   * declared; create passes them in the same order.
   */
  public ChatListFragment_MembersInjector(
      MembersInjector<MultiCursorLoaderBoundFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Clock> appClockProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<PicassoEncrypted> picassoEncryptedProvider,
      Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider,
      Provider<PushRegistrationInfoHolder> pushRegistrationInfoHolderProvider,
      Provider<Push> messengerPushProvider,
      Provider<RegistrationManager> registrationManagerProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider) {
    // Checked only when assertions are enabled. With assertions off, a null argument surfaces
    // later as a NullPointerException when injectMembers calls it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert appClockProvider != null;
    this.appClockProvider = appClockProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert picassoEncryptedProvider != null;
    this.picassoEncryptedProvider = picassoEncryptedProvider;
    assert registrationActivityClassProvider != null;
    this.registrationActivityClassProvider = registrationActivityClassProvider;
    assert pushRegistrationInfoHolderProvider != null;
    this.pushRegistrationInfoHolderProvider = pushRegistrationInfoHolderProvider;
    assert messengerPushProvider != null;
    this.messengerPushProvider = messengerPushProvider;
    assert registrationManagerProvider != null;
    this.registrationManagerProvider = registrationManagerProvider;
    assert profilePictureLoaderProvider != null;
    this.profilePictureLoaderProvider = profilePictureLoaderProvider;
  }

  @Override
  public void injectMembers(ChatListFragment instance) {
    // Fails fast with a descriptive message before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs before the assignments below so that inherited fields are in place first. If it throws,
    // none of the fragment's own fields are set.
    supertypeInjector.injectMembers(instance);
    // Direct field writes need the fields to be visible to this class in the same package.
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.dynamicDataProvider = dynamicDataProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.appClock = appClockProvider.get();
    instance.messengerSettings = messengerSettingsProvider.get();
    instance.picassoEncrypted = picassoEncryptedProvider.get();
    instance.registrationActivityClass = registrationActivityClassProvider.get();
    instance.pushRegistrationInfoHolder = pushRegistrationInfoHolderProvider.get();
    // Each get() runs again on every injection, so whether fragments share one object depends on
    // the provider's binding.
    instance.messengerPush = messengerPushProvider.get();
    instance.registrationManager = registrationManagerProvider.get();
    instance.profilePictureLoader = profilePictureLoaderProvider.get();
  }

  /**
   * Static factory that returns the interface type and builds an injector identical to one made
   * with the constructor.
   */
  public static MembersInjector<ChatListFragment> create(
      MembersInjector<MultiCursorLoaderBoundFragment> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<DynamicDataProvider> dynamicDataProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Clock> appClockProvider,
      Provider<MessengerSettings> messengerSettingsProvider,
      Provider<PicassoEncrypted> picassoEncryptedProvider,
      Provider<Class<? extends AppCompatActivity>> registrationActivityClassProvider,
      Provider<PushRegistrationInfoHolder> pushRegistrationInfoHolderProvider,
      Provider<Push> messengerPushProvider,
      Provider<RegistrationManager> registrationManagerProvider,
      Provider<ProfilePictureLoader> profilePictureLoaderProvider) {
    return new ChatListFragment_MembersInjector(supertypeInjector, databaseConnectionProvider, dynamicDataProvider, eventBusProvider, appClockProvider, messengerSettingsProvider, picassoEncryptedProvider, registrationActivityClassProvider, pushRegistrationInfoHolderProvider, messengerPushProvider, registrationManagerProvider, profilePictureLoaderProvider);
  }
}
