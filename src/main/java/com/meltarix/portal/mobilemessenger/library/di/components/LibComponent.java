/*
 * Declares the injection graph for the messenger library as one singleton-scoped interface. The
 * void inject overloads fill the injected members of framework-built objects, such as activities,
 * fragments, services and views, that are passed in already constructed. The remaining methods are
 * provision methods: any code holding the component can fetch a shared binding directly without
 * being an injection target itself. Several bindings share a Java type and are told apart only by
 * qualifier annotations or @Named strings, so each such method's annotation is part of what it
 * returns.
 */
package com.meltarix.portal.mobilemessenger.library.di.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.renderscript.RenderScript;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.Fragments;
import com.meltarix.portal.android.lib.moduleintegrator.module.Push;
import com.meltarix.portal.android.lib.moduleintegrator.module.Settings;
import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageAcknowledger;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.analytics.BackgroundManager;
import com.meltarix.portal.mobilemessenger.library.analytics.BatchTrackingHelper;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModuleFragment;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.configuration.PushRegistrationInfoHolder;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.AboutActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.MessageDelivered;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.PreferencesActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.ProfileActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.RegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.messaging.MessageDeliveredAcknowledgeTaskService;
import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockManagerFragment;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.service.BackgroundUpdateService;
import com.meltarix.portal.mobilemessenger.library.service.PushTokenHandlerService;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinderHelper;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MainActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.NewConversationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureCroppingActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomMembersSelectionActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomSettingsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.VideoActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.BlockedUserFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.CountryPickerFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfilePictureFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MessengerIdFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NewGroupFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PictureFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationBaseFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationPhoneFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomMembersSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomSettingsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SingleContactSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentSimple;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentWithTokens;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageBox;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;
import com.meltarix.portal.mobilemessenger.library.utils.DismissedNotificationsKeeper;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public interface LibComponent {

    /**
     * Members injection is used because these objects are constructed elsewhere rather than by the
     * graph; the passed instance must already exist, and its injectable fields or methods are
     * filled in place before it uses them.
     */
    void inject(MessengerModule messengerModule);

    void inject(MessengerModuleFragment messengerModuleFragment);

    /**
     * Services are listed alongside the UI classes, so background work such as uploads, push-token
     * handling and delivery acknowledgement resolves its collaborators from the same graph as the
     * screens.
     */
    void inject(BackgroundUpdateService backgroundUpdateService);

    void inject(PushTokenHandlerService pushTokenHandlerService);

    void inject(ServerCommunication serverCommunication);

    void inject(MessageDeliveredAcknowledgeTaskService messageDeliveredAcknowledgeTaskService);

    void inject(UploadService uploadService);

    /**
     * Adding a new activity, fragment or service that needs injection requires its own overload
     * here; passing an unlisted type through a supertype's overload fills only the members that
     * supertype declares.
     */
    void inject(PictureFragment pictureFragment);

    void inject(NewConversationActivity newConversationActivity);

    void inject(ChatFragment chatFragment);

    void inject(CryptoFileProvider cryptoFileProvider);

    void inject(ContactsActivity contactsActivity);

    void inject(MainActivity mainActivity);

    void inject(RecipientChipView recipientChipView);

    void inject(MessageBox messageBox);

    void inject(PictureCroppingActivity pictureCroppingActivity);

    void inject(RoomMembersSelectionFragment roomMembersSelectionFragment);

    void inject(RoomMembersSelectionActivity roomMembersSelectionActivity);

    void inject(RoomSettingsFragment roomSettingsFragment);

    void inject(RoomSettingsActivity roomSettingsActivity);

    void inject(VideoActivity videoActivity);

    void inject(RegistrationVerificationCodeFragment registrationVerificationCodeFragment);

    void inject(RegistrationPhoneFragment registrationPhoneFragment);

    void inject(LibRegistrationActivity registrationActivity);

    void inject(CountryPickerFragment countryPickerFragment);

    void inject(EditProfileFragment editProfileFragment);

    void inject(EditProfilePictureFragment editProfilePictureFragment);

    void inject(TrustedUsersFragment trustedUsersFragment);

    void inject(ProfileFragment profileFragment);

    void inject(MessengerIdFragment messengerIdFragment);

    void inject(BlockedUserFragment blockedUserFragment);

    /**
     * The overload is chosen by the argument's static type at compile time. A call through a
     * reference typed as RegistrationBaseFragment fills only what that class declares, even when
     * the object is a more derived fragment listed separately below.
     */
    void inject(RegistrationBaseFragment registrationBaseFragment);

    void inject(NewGroupFragment newGroupFragment);

    void inject(WelcomeFragmentWithTokens welcomeFragment);

    void inject(WelcomeFragmentSimple welcomeFragment);

    void inject(MainPreferenceFragment mainPreferenceFragment);

    void inject(ChatListFragment chatListFragment);

    void inject(OtherUserProfileFragment otherUserProfileFragment);

    void inject(ContactsSelectionFragment contactsSelectionFragment);

    void inject(SingleContactSelectionFragment singleContactSelectionFragment);

   /**
    * Provision methods return the bound object for the given type and qualifier. Callers that
    * cannot use field injection read the application context from here instead of creating their
    * own.
    */
   Context getApplicationContext();

    /**
     * Posters and subscribers reach each other only when they use the same bus instance, so
     * components that communicate through events should obtain it here rather than building a new
     * one.
     */
    EventBus getEventBus();

   CryptoHelper getCryptoHelper();

    PrivatePublicKeyEncryption getPrivatePublicKeyEncryption();

    PicassoEncrypted getPicassoEncrypted();

    TrackingInfo getTrackingInfo();

    BackgroundManager getBackgroundManager();

    BrainTracker getBrainTracker();

    BatchTrackingHelper getBatchTrackingHelper();

    TokenProvider getTokenProvider();

    SharedPreferences getSharedPreferences();

   RenderScript renderScriptContext();

    /**
     * The full parameterised type is the lookup key. A binding for DatabaseConnection with other
     * type arguments would be a different key and would not satisfy this method.
     */
    DatabaseConnection<CursorLoader, Cursor> getDatabaseConnection();

    LocalFileHelper localFileHelper();

    /**
     * The qualifier selects one MessageAcknowledger binding; without it the request would be for
     * the unqualified type, a separate key that may be unbound or bound to something else.
     */
    @MessageDelivered
    MessageAcknowledger messageDeliveredAcknowledgementService();

    DynamicDataProvider dynamicDataProvider();

    RegistrationManager getRegistrationManager();

    @Named("FileThreadExecutor")
    ExecutorService getFileSingleThreadExecutorService();

   /**
    * Separate names keep file work and general work on distinct executors, so a long file task
    * queued on one does not delay tasks submitted to the other.
    */
   @Named("BasicThreadExecutor")
    ScheduledExecutorService getSingleThreadExecutorService();

    FileExchangeUseCase getFileExchangeUseCase();

    FileTransferManager getFileTransferManager();

    NotificationHelper getNotificationHelper();

    GcmNetworkManager gcmNetworkManager();

    Push push();

    /**
     * Returns one Protocol per call as resolved by its binding.
     */
    Protocol createProtocol();

    /**
     * The Provider lets a caller defer resolution and call get() repeatedly; whether each get()
     * yields a fresh Protocol or the same one depends on the binding's scope, not on this method.
     */
    Provider<Protocol> getProtocolProvider();

    ProfilePictureLoader profilePictureLoader();

    InputMethodManager inputMethodManager();

    Directories directories();

    Settings settings();

    DismissedNotificationsKeeper dismissedNotificationsKeeper();

    PushRegistrationInfoHolder pushRegistrationInfoHolder();

    ServiceBinderHelper serviceBinderHelper();

    EncryptedDataManager encryptedDataManager();

    Fragments fragments();

    HostApi hostApi();

   PinLockManager pinLockManager();

    /**
     * Yields a class token rather than an instance, so the binding decides which subclass is used
     * while the wildcard bound guarantees the result is assignable to BasePinLockManagerFragment.
     */
    @Named("pinLockManagerClass")
    Class<? extends BasePinLockManagerFragment> pinLockManagerClass();

   AddressBookConnection getAddressBookConnection();

    /**
     * A primitive return means the bound Boolean is unboxed, so the binding for this name must
     * never be null or the call fails with a NullPointerException.
     */
    @Named("messengerSettingsInitialized")
    boolean isMessengerSettingsInitialized();

    /**
     * These four methods share the identical return type, so the qualifier annotations are the
     * only thing distinguishing them; removing one would make its key collide with the others.
     */
    @AboutActivity
    Class<? extends AppCompatActivity> getAboutActivity();

    @PreferencesActivity
    Class<? extends AppCompatActivity> getPreferencesActivity();

    @RegistrationActivity
    Class<? extends AppCompatActivity> getRegistrationActivity();

    @ProfileActivity
    Class<? extends AppCompatActivity> getProfileActivity();

    /**
     * Configuration and settings are separate bindings, so code needing both must request each
     * one.
     */
    MessengerConfig getMessengerConfig();

    MessengerSettings getMessengerSettings();

    /**
     * Exposing the clock lets any code read time through the bound implementation instead of the
     * system clock directly.
     */
    Clock getClock();
}
