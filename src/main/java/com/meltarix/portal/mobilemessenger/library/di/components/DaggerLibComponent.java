/*
 * Builds and holds the messenger library's object graph. The constructor creates, in dependency
 * order, one provider for each service and one members injector for each activity, fragment,
 * service or view that receives fields. Public methods then either pass a caller's object to its
 * injector or return the value of one provider. Providers wrapped in ScopedProvider keep the first
 * instance they produce, so every consumer of such a provider sees that same object for the life
 * of this component. The others go back to their factory on each request. Instances come only from
 * the nested Builder, which requires a LibModule and supplies default AppActivitiesModule and
 * PinLockManagerModule objects when none are given.
 */
package com.meltarix.portal.mobilemessenger.library.di.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.NotificationManagerCompat;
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
import com.meltarix.portal.k9ui.chips.RecipientChipView_MembersInjector;
import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.crypto.MessengerEncryption;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.SQLiteDatabase;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.history.HistorySynchronizer;
import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageAcknowledger;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.analytics.BackgroundManager;
import com.meltarix.portal.mobilemessenger.library.analytics.BatchTrackingHelper;
import com.meltarix.portal.mobilemessenger.library.analytics.BatchTrackingHelper_Factory;
import com.meltarix.portal.mobilemessenger.library.analytics.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo_Factory;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModuleFragment;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModuleFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.configuration.PushRegistrationInfoHolder;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.di.modules.AppActivitiesModule;
import com.meltarix.portal.mobilemessenger.library.di.modules.AppActivitiesModule_ProvideAboutActivityFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.AppActivitiesModule_ProvidePreferencesActivityFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.AppActivitiesModule_ProvideProfileActivityFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.AppActivitiesModule_ProvideRegistrationActivityFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetAddressBookConnectionFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetApplicationContextFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetBackgroundManagerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetBrainTrackerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetCachedExecutorServiceFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetClockFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetConnectionFactoryFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetCryptoHelperFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetDaoSessionFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetDataNotificationFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetDatabaseFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetDbFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetEncryptedDataManagerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetEventBusFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetExecutorServiceFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetFileExchangeProviderFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetFileExchangeUseCaseFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetFileSingleThreadExecutorServiceFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetHistorySynchronizerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetMessengerConfigFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetMessengerEncryptionFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetMessengerSettingsFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetNotificationHelperFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetNotificationManagerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetPicassoEncryptedFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetPrivatePublicKeyEncryptionFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetProtocolFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetRegistrationManagerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetRegistrationProviderFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetSharedPreferencesFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetSingleThreadExecutorServiceFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_GetTokenProviderFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_IsMessengerSettingsInitializedFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideDirectoriesFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideDynamicDataProviderFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideFileTransferManagerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideFragmentsFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideGcmNetworkManagerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideHostApiFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideHostnameVerifierFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideInputMethodManagerFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideLocalFileHelperFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideMessageDeliveredAcknowledgementServiceFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvidePinLockManagerClassFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideProfilePictureLoaderFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvidePushFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvidePushRegistrationInfoHolderFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideRenderScriptContextFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideServiceBinderHelperFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule_ProvideSettingsFactory;
import com.meltarix.portal.mobilemessenger.library.di.modules.PinLockManagerModule;
import com.meltarix.portal.mobilemessenger.library.di.modules.PinLockManagerModule_ProvidePinLockManagerFactory;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.manager.InvitationProcessManager;
import com.meltarix.portal.mobilemessenger.library.manager.InvitationProcessManager_Factory;
import com.meltarix.portal.mobilemessenger.library.messaging.MessageDeliveredAcknowledgeTaskService;
import com.meltarix.portal.mobilemessenger.library.messaging.MessageDeliveredAcknowledgeTaskService_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockManagerFragment;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.service.BackgroundUpdateService;
import com.meltarix.portal.mobilemessenger.library.service.BackgroundUpdateService_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.service.PushTokenHandlerService;
import com.meltarix.portal.mobilemessenger.library.service.PushTokenHandlerService_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinderHelper;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.service.UploadService_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsActivity_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MainActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MainActivity_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.activities.NewConversationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.NewConversationActivity_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureCroppingActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureCroppingActivity_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomMembersSelectionActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomMembersSelectionActivity_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomSettingsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomSettingsActivity_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.activities.VideoActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.VideoActivity_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.BlockedUserFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.BlockedUserFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsSelectionFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.CountryPickerFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.CountryPickerFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfileFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfilePictureFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfilePictureFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MessengerIdFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MessengerIdFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NewGroupFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NewGroupFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PictureFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PictureFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfileFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfilePictureActionsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfilePictureActionsFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationBaseFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationBaseFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationPhoneFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationPhoneFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomMembersSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomMembersSelectionFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomSettingsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomSettingsFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SingleContactSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SingleContactSelectionFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentSimple;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentSimple_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentWithTokens;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentWithTokens_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageBox;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageBox_MembersInjector;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;
import com.meltarix.portal.mobilemessenger.library.utils.DismissedNotificationsKeeper;
import com.meltarix.portal.mobilemessenger.library.utils.DismissedNotificationsKeeper_Factory;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;

/**
 * Implements LibComponent with one field per binding. No field is reassigned after the
 * constructor, so all callers of one component share its providers and injectors. Two components
 * built by separate build calls keep separate scoped caches, because each wraps its own factories
 * in its own ScopedProvider objects.
 */
public final class DaggerLibComponent implements LibComponent {
  /**
   * Provider fields are assigned in initialize and initialize1, and each provider is created after
   * every provider it is passed. A field read before its own assignment would still be null, and
   * the factory receiving it would keep that null.
   */
  private Provider<Context> getApplicationContextProvider;
  private Provider<BackgroundManager> getBackgroundManagerProvider;
  private Provider<CryptoHelper> getCryptoHelperProvider;
  private Provider<SharedPreferences> getSharedPreferencesProvider;
  private Provider<MessengerConfig> getMessengerConfigProvider;
  private Provider<SQLiteDatabase> getDatabaseProvider;
  private Provider<MessengerSettings> getMessengerSettingsProvider;
  private Provider<TrackingInfo> trackingInfoProvider;
  private Provider<ExecutorService> getExecutorServiceProvider;
  private Provider<Clock> getClockProvider;
  private Provider<BrainTracker> getBrainTrackerProvider;
  private Provider<ExecutorService> getCachedExecutorServiceProvider;
  /**
   * Injector fields fill the members of objects that Android or the caller constructs, such as
   * activities, fragments, services and views, which cannot be produced through a provider. Each
   * injector reads its providers only when injectMembers is called.
   */
  private MembersInjector<MessengerModule> messengerModuleMembersInjector;
  private Provider<DaoSession> getDaoSessionProvider;
  private Provider<EventBus> getEventBusProvider;
  private Provider<DataNotification> getDataNotificationProvider;
  /**
   * The generic pair must match what LibModule's factory declares. getDatabaseConnection exposes
   * this same scoped provider, which most screen injectors below also receive.
   */
  private Provider<DatabaseConnection<CursorLoader, Cursor>> getDbProvider;
  private Provider<DynamicDataProvider> provideDynamicDataProvider;
  private Provider<NotificationManagerCompat> getNotificationManagerProvider;
  private Provider<DismissedNotificationsKeeper> dismissedNotificationsKeeperProvider;
  private Provider<HostApi> provideHostApiProvider;
  private Provider<PinLockManager> providePinLockManagerProvider;
  private Provider<NotificationHelper> getNotificationHelperProvider;
  private Provider<PicassoEncrypted> getPicassoEncryptedProvider;
  private Provider<ProfilePictureLoader> provideProfilePictureLoaderProvider;
  /**
   * Holds a Class object taken from AppActivitiesModule, not an activity instance. Which activity
   * it names therefore depends on the module passed to the Builder, or on the default one build
   * creates.
   */
  private Provider<Class<? extends AppCompatActivity>> provideProfileActivityProvider;
  private Provider<FileTransferManager> provideFileTransferManagerProvider;
  private Provider<Directories> provideDirectoriesProvider;
  private Provider<LocalFileHelper> provideLocalFileHelperProvider;
  private Provider<InvitationProcessManager> invitationProcessManagerProvider;
  private MembersInjector<ChatFragment> chatFragmentMembersInjector;
  private Provider<AddressBookConnection> getAddressBookConnectionProvider;
  private Provider<TokenProvider> getTokenProvider;
  private Provider<HostnameVerifier> provideHostnameVerifierProvider;
  private Provider<ConnectionFactory> getConnectionFactoryProvider;
  private Provider<EncryptedDataManager> getEncryptedDataManagerProvider;
  private Provider<HistorySynchronizer> getHistorySynchronizerProvider;
  private Provider<FileExchangeProvider> getFileExchangeProvider;
  private Provider<MessengerEncryption> getMessengerEncryptionProvider;
  private Provider<GcmNetworkManager> provideGcmNetworkManagerProvider;
  private Provider<MessageAcknowledger> provideMessageDeliveredAcknowledgementServiceProvider;
  private Provider<Protocol> getProtocolProvider;
  private Provider<FileExchangeUseCase> getFileExchangeUseCaseProvider;
  private Provider<PrivatePublicKeyEncryption> getPrivatePublicKeyEncryptionProvider;
  private Provider<BatchTrackingHelper> batchTrackingHelperProvider;
  private MembersInjector<ServerCommunication> serverCommunicationMembersInjector;
  private Provider<Class<? extends AppCompatActivity>> provideRegistrationActivityProvider;
  private Provider<PushRegistrationInfoHolder> providePushRegistrationInfoHolderProvider;
  private Provider<Push> providePushProvider;
  private Provider<RegistrationProvider> getRegistrationProvider;
  private Provider<RegistrationManager> getRegistrationManagerProvider;
  private MembersInjector<ChatListFragment> chatListFragmentMembersInjector;
  private MembersInjector<BlockedUserFragment> blockedUserFragmentMembersInjector;
  private MembersInjector<PictureFragment> pictureFragmentMembersInjector;
  private MembersInjector<ContactsSelectionFragment> contactsSelectionFragmentMembersInjector;
  private MembersInjector<SingleContactSelectionFragment> singleContactSelectionFragmentMembersInjector;
  private MembersInjector<RoomSettingsFragment> roomSettingsFragmentMembersInjector;
  private MembersInjector<RoomMembersSelectionFragment> roomMembersSelectionFragmentMembersInjector;
  private Provider<InputMethodManager> provideInputMethodManagerProvider;
  private MembersInjector<CountryPickerFragment> countryPickerFragmentMembersInjector;
  private MembersInjector<CryptoFileProvider> cryptoFileProviderMembersInjector;
  private MembersInjector<BackgroundUpdateService> backgroundUpdateServiceMembersInjector;
  private MembersInjector<RegistrationBaseFragment> registrationBaseFragmentMembersInjector;
  private MembersInjector<RegistrationPhoneFragment> registrationPhoneFragmentMembersInjector;
  private Provider<ServiceBinderHelper> provideServiceBinderHelperProvider;
  private MembersInjector<PushTokenHandlerService> pushTokenHandlerServiceMembersInjector;
  private MembersInjector<UploadService> uploadServiceMembersInjector;
  private MembersInjector<RegistrationVerificationCodeFragment> registrationVerificationCodeFragmentMembersInjector;
  private MembersInjector<MainActivity> mainActivityMembersInjector;
  private MembersInjector<LibRegistrationActivity> libRegistrationActivityMembersInjector;
  private MembersInjector<RoomMembersSelectionActivity> roomMembersSelectionActivityMembersInjector;
  private MembersInjector<RoomSettingsActivity> roomSettingsActivityMembersInjector;
  private MembersInjector<RecipientChipView> recipientChipViewMembersInjector;
  private Provider<Class<? extends AppCompatActivity>> providePreferencesActivityProvider;
  private Provider<Class<? extends AppCompatActivity>> provideAboutActivityProvider;
  private MembersInjector<ProfileFragment> profileFragmentMembersInjector;
  private MembersInjector<TrustedUsersFragment> trustedUsersFragmentMembersInjector;
  private MembersInjector<MessengerIdFragment> messengerIdFragmentMembersInjector;
  private MembersInjector<OtherUserProfileFragment> otherUserProfileFragmentMembersInjector;
  private MembersInjector<MessengerModuleFragment> messengerModuleFragmentMembersInjector;
  private MembersInjector<WelcomeFragmentSimple> welcomeFragmentSimpleMembersInjector;
  private MembersInjector<WelcomeFragmentWithTokens> welcomeFragmentWithTokensMembersInjector;
  private MembersInjector<MessageBox> messageBoxMembersInjector;
  private MembersInjector<VideoActivity> videoActivityMembersInjector;
  private MembersInjector<MainPreferenceFragment> mainPreferenceFragmentMembersInjector;
  private MembersInjector<ProfilePictureActionsFragment> profilePictureActionsFragmentMembersInjector;
  private MembersInjector<EditProfileFragment> editProfileFragmentMembersInjector;
  private MembersInjector<PictureCroppingActivity> pictureCroppingActivityMembersInjector;
  private MembersInjector<EditProfilePictureFragment> editProfilePictureFragmentMembersInjector;
  private MembersInjector<MessageDeliveredAcknowledgeTaskService> messageDeliveredAcknowledgeTaskServiceMembersInjector;
  private MembersInjector<ContactsActivity> contactsActivityMembersInjector;
  private MembersInjector<NewConversationActivity> newConversationActivityMembersInjector;
  private MembersInjector<NewGroupFragment> newGroupFragmentMembersInjector;
  /**
   * The bindings from here down to the fragments provider are exposed only through accessor
   * methods and are passed to no injector or other provider in this component.
   */
  private Provider<ScheduledExecutorService> getSingleThreadExecutorServiceProvider;
  private Provider<ExecutorService> getFileSingleThreadExecutorServiceProvider;
  /**
   * Boxed flag provider that is not wrapped in ScopedProvider, so each
   * isMessengerSettingsInitialized call goes back to the module factory instead of reusing the
   * first answer.
   */
  private Provider<Boolean> isMessengerSettingsInitializedProvider;
  private Provider<RenderScript> provideRenderScriptContextProvider;
  private Provider<Class<? extends BasePinLockManagerFragment>> providePinLockManagerClassProvider;
  private Provider<Settings> provideSettingsProvider;
  private Provider<Fragments> provideFragmentsProvider;

  /**
   * Private, so construction goes through Builder.build, which has already ensured libModule is
   * set and the other two modules are non-null. initialize must run before initialize1, because
   * the second half reads fields the first half assigns, such as getMessengerSettingsProvider,
   * getDbProvider and getRegistrationManagerProvider.
   */
  private DaggerLibComponent(Builder builder) {  
    // This check runs only when the JVM has assertions enabled. Without them, a null builder fails
    // at the first builder.libModule read inside initialize with a NullPointerException.
    assert builder != null;
    initialize(builder);
    initialize1(builder);
  }

  /**
   * Each call returns an independent Builder with no modules set, so libModule must be supplied
   * before build is called.
   */
  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Assigns the first group of bindings, and the order of the statements encodes the dependency
   * graph. Factories receive provider objects, not their values, so no service is requested here.
   * However, a provider field passed before its own assignment would be captured as null. For
   * example, the shared preferences factory takes the context and crypto helper providers, so both
   * are assigned on earlier lines.
   */
  private void initialize(final Builder builder) {  
    // Assigned first because most later providers and injectors take it. Being scoped, it yields
    // the same Context to getApplicationContext and to every consumer.
    this.getApplicationContextProvider = ScopedProvider.create(LibModule_GetApplicationContextFactory.create(builder.libModule));
    // The background manager needs only the context, and it must exist before the tracker, which
    // takes it.
    this.getBackgroundManagerProvider = ScopedProvider.create(LibModule_GetBackgroundManagerFactory.create(builder.libModule, getApplicationContextProvider));
    // Scoped, so shared preferences, the database, the local file helper, both encryption
    // bindings, the crypto file provider and the video activity all receive one CryptoHelper
    // instance.
    this.getCryptoHelperProvider = ScopedProvider.create(LibModule_GetCryptoHelperFactory.create(builder.libModule));
    // Takes both the context and the crypto helper providers, so it must stay below both. Moved
    // above the crypto helper assignment, the factory would receive a null provider.
    this.getSharedPreferencesProvider = ScopedProvider.create(LibModule_GetSharedPreferencesFactory.create(builder.libModule, getApplicationContextProvider, getCryptoHelperProvider));
    this.getMessengerConfigProvider = ScopedProvider.create(LibModule_GetMessengerConfigFactory.create(builder.libModule, getApplicationContextProvider));
    // The database takes the crypto helper too. Both it and the DaoSession built from it are
    // scoped, so every DaoSession-based reader in this component goes through one SQLiteDatabase
    // object.
    this.getDatabaseProvider = ScopedProvider.create(LibModule_GetDatabaseFactory.create(builder.libModule, getApplicationContextProvider, getCryptoHelperProvider));
    // Settings combines context, preferences, config and database, so those four must be assigned
    // above. Being scoped, its first get() creates whichever of them does not yet exist, and all
    // later consumers reuse the same objects. More injectors receive this provider than any other
    // except the db connection and the event bus.
    this.getMessengerSettingsProvider = ScopedProvider.create(LibModule_GetMessengerSettingsFactory.create(builder.libModule, getApplicationContextProvider, getSharedPreferencesProvider, getMessengerConfigProvider, getDatabaseProvider));
    // Comes from TrackingInfo's own constructor factory rather than LibModule and is not wrapped
    // in ScopedProvider. This component therefore caches no TrackingInfo; getTrackingInfo and each
    // injection go back to the factory.
    this.trackingInfoProvider = TrackingInfo_Factory.create(getApplicationContextProvider);
    // A separate ExecutorService binding from the cached executor below. The tracker receives this
    // one, while MessengerModule and Protocol receive the cached one.
    this.getExecutorServiceProvider = ScopedProvider.create(LibModule_GetExecutorServiceFactory.create(builder.libModule));
    this.getClockProvider = ScopedProvider.create(LibModule_GetClockFactory.create(builder.libModule));
    // The tracker takes six providers: context, background manager, settings, tracking info,
    // executor and clock. It is assigned only after all of them. Being scoped, one instance
    // reaches MessengerModule, LibRegistrationActivity, WelcomeFragmentWithTokens and
    // getBrainTracker.
    this.getBrainTrackerProvider = ScopedProvider.create(LibModule_GetBrainTrackerFactory.create(builder.libModule, getApplicationContextProvider, getBackgroundManagerProvider, getMessengerSettingsProvider, trackingInfoProvider, getExecutorServiceProvider, getClockProvider));
    this.getCachedExecutorServiceProvider = ScopedProvider.create(LibModule_GetCachedExecutorServiceFactory.create(builder.libModule));
    // MembersInjectors.noOp() as the first argument means no supertype members are filled for
    // MessengerModule. Only the tracker and the cached executor are set, each read from its scoped
    // provider at injection time.
    this.messengerModuleMembersInjector = MessengerModule_MembersInjector.create(MembersInjectors.noOp(), getBrainTrackerProvider, getCachedExecutorServiceProvider);
    // DaoSession is scoped over the scoped database, and both the db connection and the encrypted
    // data manager are built on it.
    this.getDaoSessionProvider = ScopedProvider.create(LibModule_GetDaoSessionFactory.create(builder.libModule, getDatabaseProvider));
    // The event bus is not scoped here, so whether callers share one EventBus is decided entirely
    // inside LibModule. DataNotification and many injectors read it.
    this.getEventBusProvider = LibModule_GetEventBusFactory.create(builder.libModule);
    this.getDataNotificationProvider = ScopedProvider.create(LibModule_GetDataNotificationFactory.create(builder.libModule, getApplicationContextProvider, getEventBusProvider));
    // The connection that most screens receive is built from context, DaoSession and
    // DataNotification. DataNotification in turn takes the event bus, so the whole chain of
    // context, database, DaoSession, event bus and DataNotification must be assigned above this
    // line.
    this.getDbProvider = ScopedProvider.create(LibModule_GetDbFactory.create(builder.libModule, getApplicationContextProvider, getDaoSessionProvider, getDataNotificationProvider));
    // Unscoped. Each request goes back through the module, which receives the current values of
    // the scoped context and db connection.
    this.provideDynamicDataProvider = LibModule_ProvideDynamicDataProviderFactory.create(builder.libModule, getApplicationContextProvider, getDbProvider);
    this.getNotificationManagerProvider = ScopedProvider.create(LibModule_GetNotificationManagerFactory.create(builder.libModule));
    // Constructor-built and unscoped, like TrackingInfo. The scoped NotificationHelper receives
    // one instance of it when the helper is first created.
    this.dismissedNotificationsKeeperProvider = DismissedNotificationsKeeper_Factory.create(getApplicationContextProvider);
    this.provideHostApiProvider = LibModule_ProvideHostApiFactory.create(builder.libModule);
    // Comes from PinLockManagerModule, which the Builder defaults when none is supplied, and takes
    // the host API. Neither provider is scoped, so each get() calls back into the module.
    this.providePinLockManagerProvider = PinLockManagerModule_ProvidePinLockManagerFactory.create(builder.pinLockManagerModule, provideHostApiProvider);
    // NotificationHelper takes six providers, including the pin lock manager and the
    // dismissed-notifications keeper, so each must be assigned above. Because it is scoped, the
    // values of its unscoped inputs are read only once, when the helper is first created.
    this.getNotificationHelperProvider = ScopedProvider.create(LibModule_GetNotificationHelperFactory.create(builder.libModule, getNotificationManagerProvider, getDbProvider, dismissedNotificationsKeeperProvider, provideDynamicDataProvider, getMessengerSettingsProvider, providePinLockManagerProvider));
    this.getPicassoEncryptedProvider = LibModule_GetPicassoEncryptedFactory.create(builder.libModule, getApplicationContextProvider);
    // Unscoped, and built from the context, the db connection and the Picasso wrapper provider.
    // The wrapper is itself unscoped, so each loader request passes through both factories.
    this.provideProfilePictureLoaderProvider = LibModule_ProvideProfilePictureLoaderFactory.create(builder.libModule, getApplicationContextProvider, getDbProvider, getPicassoEncryptedProvider);
    // Scoped activity class from AppActivitiesModule. ChatFragment, ProfileFragment,
    // TrustedUsersFragment, OtherUserProfileFragment and EditProfileFragment all receive it.
    this.provideProfileActivityProvider = ScopedProvider.create(AppActivitiesModule_ProvideProfileActivityFactory.create(builder.appActivitiesModule));
    this.provideFileTransferManagerProvider = ScopedProvider.create(LibModule_ProvideFileTransferManagerFactory.create(builder.libModule));
    // Directories come from the host API and are unscoped. The local file helper, both encryption
    // bindings, the crypto file provider and several screens depend on it, so it must be assigned
    // before all of them.
    this.provideDirectoriesProvider = LibModule_ProvideDirectoriesFactory.create(builder.libModule, provideHostApiProvider);
    // Scoped, so ChatFragment, ServerCommunication, the upload service, the video activity and
    // file exchange all share one LocalFileHelper built from context, directories and crypto
    // helper.
    this.provideLocalFileHelperProvider = ScopedProvider.create(LibModule_ProvideLocalFileHelperFactory.create(builder.libModule, getApplicationContextProvider, provideDirectoriesProvider, getCryptoHelperProvider));
    // Constructor-built from the db connection and tracking info and not cached, so each
    // ChatFragment injection gets whatever the factory produces at that moment.
    this.invitationProcessManagerProvider = InvitationProcessManager_Factory.create(getDbProvider, trackingInfoProvider);
    // ChatFragment's injector takes eleven providers. It therefore comes only after the
    // notification helper, picture loading, file transfer, local file and invitation bindings are
    // all in place.
    this.chatFragmentMembersInjector = ChatFragment_MembersInjector.create(MembersInjectors.noOp(), getMessengerSettingsProvider, getDbProvider, provideDynamicDataProvider, getEventBusProvider, getNotificationHelperProvider, getPicassoEncryptedProvider, provideProfilePictureLoaderProvider, provideProfileActivityProvider, provideFileTransferManagerProvider, provideLocalFileHelperProvider, invitationProcessManagerProvider);
    this.getAddressBookConnectionProvider = LibModule_GetAddressBookConnectionFactory.create(builder.libModule, getApplicationContextProvider);
    // Scoped token provider built from settings and config. ServerCommunication, the registration
    // manager and getTokenProvider share the same instance.
    this.getTokenProvider = ScopedProvider.create(LibModule_GetTokenProviderFactory.create(builder.libModule, getMessengerSettingsProvider, getMessengerConfigProvider));
    this.provideHostnameVerifierProvider = LibModule_ProvideHostnameVerifierFactory.create(builder.libModule);
    // The connection factory is unscoped and takes the hostname verifier. Protocol receives both
    // the factory and the verifier as separate providers.
    this.getConnectionFactoryProvider = LibModule_GetConnectionFactoryFactory.create(builder.libModule, getApplicationContextProvider, provideHostnameVerifierProvider);
    // Scoped over DaoSession. Protocol, MessengerIdFragment, OtherUserProfileFragment and
    // encryptedDataManager share it.
    this.getEncryptedDataManagerProvider = ScopedProvider.create(LibModule_GetEncryptedDataManagerFactory.create(builder.libModule, getDaoSessionProvider));
    this.getHistorySynchronizerProvider = LibModule_GetHistorySynchronizerFactory.create(builder.libModule, getDbProvider);
    // Scoped, so Protocol and the file exchange use case below work with the same
    // FileExchangeProvider.
    this.getFileExchangeProvider = ScopedProvider.create(LibModule_GetFileExchangeProviderFactory.create(builder.libModule, provideLocalFileHelperProvider, getMessengerSettingsProvider, getCryptoHelperProvider, getDbProvider));
    this.getMessengerEncryptionProvider = ScopedProvider.create(LibModule_GetMessengerEncryptionFactory.create(builder.libModule, getApplicationContextProvider, getCryptoHelperProvider, provideDirectoriesProvider));
    this.provideGcmNetworkManagerProvider = LibModule_ProvideGcmNetworkManagerFactory.create(builder.libModule, getApplicationContextProvider);
    // The acknowledger is scoped over the GCM network manager and the db connection. Protocol,
    // ServerCommunication and messageDeliveredAcknowledgementService share it.
    this.provideMessageDeliveredAcknowledgementServiceProvider = ScopedProvider.create(LibModule_ProvideMessageDeliveredAcknowledgementServiceFactory.create(builder.libModule, provideGcmNetworkManagerProvider, getDbProvider));
    // Protocol takes fourteen providers covering connection setup, storage, encryption, file
    // exchange, acknowledgement and the cached executor, and all of them are assigned above. Its
    // scope means createProtocol, getProtocolProvider, ServerCommunication and
    // MessageDeliveredAcknowledgeTaskService all see one Protocol.
    this.getProtocolProvider = ScopedProvider.create(LibModule_GetProtocolFactory.create(builder.libModule, getApplicationContextProvider, getConnectionFactoryProvider, provideHostnameVerifierProvider, getDbProvider, provideDynamicDataProvider, getEncryptedDataManagerProvider, getAddressBookConnectionProvider, getHistorySynchronizerProvider, getFileExchangeProvider, getMessengerSettingsProvider, getMessengerEncryptionProvider, provideDirectoriesProvider, provideMessageDeliveredAcknowledgementServiceProvider, getCachedExecutorServiceProvider));
    // Must follow the file exchange provider it wraps together with the db connection.
    this.getFileExchangeUseCaseProvider = ScopedProvider.create(LibModule_GetFileExchangeUseCaseFactory.create(builder.libModule, getDbProvider, getFileExchangeProvider));
    this.getPrivatePublicKeyEncryptionProvider = ScopedProvider.create(LibModule_GetPrivatePublicKeyEncryptionFactory.create(builder.libModule, getCryptoHelperProvider, provideDirectoriesProvider));
    // Constructor-built and unscoped. It takes context, settings, tracking info and clock, and
    // each request produces a fresh call into the factory.
    this.batchTrackingHelperProvider = BatchTrackingHelper_Factory.create(getApplicationContextProvider, getMessengerSettingsProvider, trackingInfoProvider, getClockProvider);
    // Unlike the other injectors here, it has no supertype injector argument, so only
    // ServerCommunication's own members are filled. It takes fifteen providers and shares the
    // scoped Protocol, token provider and acknowledger with the rest of the graph.
    this.serverCommunicationMembersInjector = ServerCommunication_MembersInjector.create(getApplicationContextProvider, getDbProvider, getMessengerConfigProvider, getMessengerSettingsProvider, getAddressBookConnectionProvider, getTokenProvider, getProtocolProvider, getEventBusProvider, getFileExchangeUseCaseProvider, getNotificationHelperProvider, getPrivatePublicKeyEncryptionProvider, trackingInfoProvider, batchTrackingHelperProvider, provideLocalFileHelperProvider, provideMessageDeliveredAcknowledgementServiceProvider);
    this.provideRegistrationActivityProvider = ScopedProvider.create(AppActivitiesModule_ProvideRegistrationActivityFactory.create(builder.appActivitiesModule));
    // Unscoped holder built from preferences and config. ChatListFragment, PushTokenHandlerService
    // and pushRegistrationInfoHolder each get whatever the module returns per request.
    this.providePushRegistrationInfoHolderProvider = LibModule_ProvidePushRegistrationInfoHolderFactory.create(builder.libModule, getSharedPreferencesProvider, getMessengerConfigProvider);
    this.providePushProvider = ScopedProvider.create(LibModule_ProvidePushFactory.create(builder.libModule, getApplicationContextProvider, getMessengerSettingsProvider));
    this.getRegistrationProvider = ScopedProvider.create(LibModule_GetRegistrationProviderFactory.create(builder.libModule, getApplicationContextProvider, getMessengerSettingsProvider));
    // The registration manager needs the registration provider, preferences, token provider,
    // settings and event bus, so it follows all of them. Being scoped, it is shared by the chat
    // list, registration, welcome and LibRegistrationActivity injectors and by
    // getRegistrationManager.
    this.getRegistrationManagerProvider = ScopedProvider.create(LibModule_GetRegistrationManagerFactory.create(builder.libModule, getApplicationContextProvider, getRegistrationProvider, getSharedPreferencesProvider, getTokenProvider, getMessengerSettingsProvider, getEventBusProvider));
    // ChatListFragment receives the push and registration bindings as well as the data ones, so
    // this line must follow the push, push info holder and registration manager assignments.
    this.chatListFragmentMembersInjector = ChatListFragment_MembersInjector.create(MembersInjectors.noOp(), getDbProvider, provideDynamicDataProvider, getEventBusProvider, getClockProvider, getMessengerSettingsProvider, getPicassoEncryptedProvider, provideRegistrationActivityProvider, providePushRegistrationInfoHolderProvider, providePushProvider, getRegistrationManagerProvider, provideProfilePictureLoaderProvider);
    this.blockedUserFragmentMembersInjector = BlockedUserFragment_MembersInjector.create(MembersInjectors.noOp(), getDbProvider, provideProfilePictureLoaderProvider, provideDynamicDataProvider);
    this.pictureFragmentMembersInjector = PictureFragment_MembersInjector.create(MembersInjectors.noOp(), getPicassoEncryptedProvider);
    this.contactsSelectionFragmentMembersInjector = ContactsSelectionFragment_MembersInjector.create(MembersInjectors.noOp(), getDbProvider, getMessengerSettingsProvider, provideProfilePictureLoaderProvider, provideDynamicDataProvider);
    // Passes the contacts selection injector as its supertype injector. Injecting a
    // SingleContactSelectionFragment therefore first fills the four members
    // ContactsSelectionFragment receives (db, settings, picture loader and dynamic data), then the
    // event bus. That injector must be assigned earlier.
    this.singleContactSelectionFragmentMembersInjector = SingleContactSelectionFragment_MembersInjector.create(contactsSelectionFragmentMembersInjector, getEventBusProvider);
    this.roomSettingsFragmentMembersInjector = RoomSettingsFragment_MembersInjector.create(MembersInjectors.noOp(), getDbProvider, provideDynamicDataProvider, getMessengerSettingsProvider, getEventBusProvider, provideProfilePictureLoaderProvider);
    // Chains to the same contacts selection injector, then adds event bus and settings. Settings
    // is also among the supertype's providers, and because it is scoped, both members receive one
    // instance.
    this.roomMembersSelectionFragmentMembersInjector = RoomMembersSelectionFragment_MembersInjector.create(contactsSelectionFragmentMembersInjector, getEventBusProvider, getMessengerSettingsProvider);
    // Unscoped and given no context provider, so the InputMethodManager comes entirely from
    // LibModule's own state.
    this.provideInputMethodManagerProvider = LibModule_ProvideInputMethodManagerFactory.create(builder.libModule);
    this.countryPickerFragmentMembersInjector = CountryPickerFragment_MembersInjector.create(MembersInjectors.noOp(), provideInputMethodManagerProvider);
    this.cryptoFileProviderMembersInjector = CryptoFileProvider_MembersInjector.create(MembersInjectors.noOp(), getCryptoHelperProvider, provideDirectoriesProvider);
    this.backgroundUpdateServiceMembersInjector = BackgroundUpdateService_MembersInjector.create(MembersInjectors.noOp(), getNotificationHelperProvider, getDbProvider, getMessengerSettingsProvider);
    // The base registration injector fills the registration manager and the key encryption. The
    // phone and verification-code injectors below chain to it, so it must be assigned before them.
    this.registrationBaseFragmentMembersInjector = RegistrationBaseFragment_MembersInjector.create(MembersInjectors.noOp(), getRegistrationManagerProvider, getPrivatePublicKeyEncryptionProvider);
    // Phone registration adds only tracking info on top of the base members.
    this.registrationPhoneFragmentMembersInjector = RegistrationPhoneFragment_MembersInjector.create(registrationBaseFragmentMembersInjector, trackingInfoProvider);
    this.provideServiceBinderHelperProvider = LibModule_ProvideServiceBinderHelperFactory.create(builder.libModule);
    // The push token service gets settings, config, the service binder helper and the push info
    // holder, none of them through a supertype.
    this.pushTokenHandlerServiceMembersInjector = PushTokenHandlerService_MembersInjector.create(MembersInjectors.noOp(), getMessengerSettingsProvider, getMessengerConfigProvider, provideServiceBinderHelperProvider, providePushRegistrationInfoHolderProvider);
    this.uploadServiceMembersInjector = UploadService_MembersInjector.create(MembersInjectors.noOp(), provideLocalFileHelperProvider, getEventBusProvider);
    // The key encryption provider is passed both to the base injector and here. Because it is
    // scoped, the base member and the subclass member receive the same instance.
    this.registrationVerificationCodeFragmentMembersInjector = RegistrationVerificationCodeFragment_MembersInjector.create(registrationBaseFragmentMembersInjector, getPrivatePublicKeyEncryptionProvider);
    this.mainActivityMembersInjector = MainActivity_MembersInjector.create(MembersInjectors.noOp(), provideRegistrationActivityProvider);
    this.libRegistrationActivityMembersInjector = LibRegistrationActivity_MembersInjector.create(MembersInjectors.noOp(), getBrainTrackerProvider, getRegistrationManagerProvider, getMessengerSettingsProvider);
    this.roomMembersSelectionActivityMembersInjector = RoomMembersSelectionActivity_MembersInjector.create(MembersInjectors.noOp(), getEventBusProvider);
    this.roomSettingsActivityMembersInjector = RoomSettingsActivity_MembersInjector.create(MembersInjectors.noOp(), getEventBusProvider);
    this.recipientChipViewMembersInjector = RecipientChipView_MembersInjector.create(MembersInjectors.noOp(), provideProfilePictureLoaderProvider);
    // The preferences and about activity classes are scoped and must be assigned before
    // ProfileFragment, which takes both.
    this.providePreferencesActivityProvider = ScopedProvider.create(AppActivitiesModule_ProvidePreferencesActivityFactory.create(builder.appActivitiesModule));
    this.provideAboutActivityProvider = ScopedProvider.create(AppActivitiesModule_ProvideAboutActivityFactory.create(builder.appActivitiesModule));
    this.profileFragmentMembersInjector = ProfileFragment_MembersInjector.create(MembersInjectors.noOp(), getMessengerSettingsProvider, getPicassoEncryptedProvider, getDbProvider, provideProfileActivityProvider, providePreferencesActivityProvider, provideAboutActivityProvider);
    this.trustedUsersFragmentMembersInjector = TrustedUsersFragment_MembersInjector.create(MembersInjectors.noOp(), getDbProvider, provideProfilePictureLoaderProvider, getEventBusProvider, provideDynamicDataProvider, provideProfileActivityProvider);
    this.messengerIdFragmentMembersInjector = MessengerIdFragment_MembersInjector.create(MembersInjectors.noOp(), getMessengerSettingsProvider, getDbProvider, getEncryptedDataManagerProvider, getPrivatePublicKeyEncryptionProvider, provideDynamicDataProvider);
    // Last assignment of the first half. It uses the encrypted data manager and the profile
    // activity class, both assigned above.
    this.otherUserProfileFragmentMembersInjector = OtherUserProfileFragment_MembersInjector.create(MembersInjectors.noOp(), getDbProvider, provideDynamicDataProvider, provideProfilePictureLoaderProvider, getEncryptedDataManagerProvider, getEventBusProvider, provideProfileActivityProvider);
  }

  /**
   * Second half of the assignments. It runs after initialize and relies on its fields. Within it,
   * the simple welcome injector and the profile picture actions injector must come before the
   * injectors that chain to them.
   */
  private void initialize1(final Builder builder) {  
    this.messengerModuleFragmentMembersInjector = MessengerModuleFragment_MembersInjector.create(MembersInjectors.noOp(), getMessengerSettingsProvider, getEventBusProvider);
    this.welcomeFragmentSimpleMembersInjector = WelcomeFragmentSimple_MembersInjector.create(MembersInjectors.noOp(), provideRegistrationActivityProvider);
    // Chains to the simple welcome injector, which already sets the registration activity class.
    // That scoped provider is passed again here, so both members get the same Class object, plus
    // host API, registration manager, event bus, tracker and tracking info.
    this.welcomeFragmentWithTokensMembersInjector = WelcomeFragmentWithTokens_MembersInjector.create(welcomeFragmentSimpleMembersInjector, provideRegistrationActivityProvider, provideHostApiProvider, getRegistrationManagerProvider, getEventBusProvider, getBrainTrackerProvider, trackingInfoProvider);
    this.messageBoxMembersInjector = MessageBox_MembersInjector.create(MembersInjectors.noOp(), provideDirectoriesProvider);
    this.videoActivityMembersInjector = VideoActivity_MembersInjector.create(MembersInjectors.noOp(), getDbProvider, getCryptoHelperProvider, provideLocalFileHelperProvider);
    this.mainPreferenceFragmentMembersInjector = MainPreferenceFragment_MembersInjector.create(MembersInjectors.noOp(), getMessengerSettingsProvider, provideAboutActivityProvider);
    this.profilePictureActionsFragmentMembersInjector = ProfilePictureActionsFragment_MembersInjector.create(MembersInjectors.noOp(), provideDirectoriesProvider, getPicassoEncryptedProvider, getMessengerSettingsProvider, getEventBusProvider);
    // Chains to the profile picture actions injector, so an EditProfileFragment also receives
    // directories, the Picasso wrapper, settings and the event bus before its own five members.
    this.editProfileFragmentMembersInjector = EditProfileFragment_MembersInjector.create(profilePictureActionsFragmentMembersInjector, getDbProvider, getMessengerSettingsProvider, provideRegistrationActivityProvider, provideProfileActivityProvider);
    this.pictureCroppingActivityMembersInjector = PictureCroppingActivity_MembersInjector.create(MembersInjectors.noOp(), provideDirectoriesProvider);
    // Chains to the same profile picture actions injector and adds only the db connection.
    this.editProfilePictureFragmentMembersInjector = EditProfilePictureFragment_MembersInjector.create(profilePictureActionsFragmentMembersInjector, getDbProvider);
    // Receives the scoped Protocol provider, so injecting this service may be the first request
    // that builds Protocol and its dependencies.
    this.messageDeliveredAcknowledgeTaskServiceMembersInjector = MessageDeliveredAcknowledgeTaskService_MembersInjector.create(MembersInjectors.noOp(), getProtocolProvider, getDbProvider);
    this.contactsActivityMembersInjector = ContactsActivity_MembersInjector.create(MembersInjectors.noOp(), getMessengerSettingsProvider, getEventBusProvider);
    this.newConversationActivityMembersInjector = NewConversationActivity_MembersInjector.create(MembersInjectors.noOp(), getDbProvider, getEventBusProvider);
    this.newGroupFragmentMembersInjector = NewGroupFragment_MembersInjector.create(MembersInjectors.noOp(), getEventBusProvider);
    // Both executors are scoped, so repeated accessor calls return the same executor instance and
    // the tasks that different callers submit share it.
    this.getSingleThreadExecutorServiceProvider = ScopedProvider.create(LibModule_GetSingleThreadExecutorServiceFactory.create(builder.libModule));
    this.getFileSingleThreadExecutorServiceProvider = ScopedProvider.create(LibModule_GetFileSingleThreadExecutorServiceFactory.create(builder.libModule));
    // Left unscoped so the flag is recomputed through LibModule on every read rather than cached
    // at first use.
    this.isMessengerSettingsInitializedProvider = LibModule_IsMessengerSettingsInitializedFactory.create(builder.libModule);
    // Scoped over the context, so all callers of renderScriptContext share one RenderScript object
    // for the life of this component.
    this.provideRenderScriptContextProvider = ScopedProvider.create(LibModule_ProvideRenderScriptContextFactory.create(builder.libModule, getApplicationContextProvider));
    // Returns a fragment Class, not an instance, so the PinLockManagerModule binding is unrelated
    // to it.
    this.providePinLockManagerClassProvider = ScopedProvider.create(LibModule_ProvidePinLockManagerClassFactory.create(builder.libModule));
    this.provideSettingsProvider = ScopedProvider.create(LibModule_ProvideSettingsFactory.create(builder.libModule));
    this.provideFragmentsProvider = ScopedProvider.create(LibModule_ProvideFragmentsFactory.create(builder.libModule));
  }

  @Override
  public void inject(MessengerModule messengerModule) {  
    // Each inject overload delegates to its matching injector. The target object must already
    // exist, and each member is set by calling get() on its provider at that moment. Scoped
    // services are therefore created on the first injection or accessor call that needs them.
    messengerModuleMembersInjector.injectMembers(messengerModule);
  }

  @Override
  public void inject(ChatFragment chatFragment) {  
    // The first ChatFragment injection can trigger creation of settings, the database chain, the
    // notification helper and the local file helper if no earlier call created them.
    chatFragmentMembersInjector.injectMembers(chatFragment);
  }

  @Override
  public void inject(ServerCommunication serverCommunication) {  
    // The heaviest injection. A first call creates the scoped Protocol together with its
    // connection, encryption and file exchange dependencies.
    serverCommunicationMembersInjector.injectMembers(serverCommunication);
  }

  @Override
  public void inject(ChatListFragment chatListFragment) {  
    chatListFragmentMembersInjector.injectMembers(chatListFragment);
  }

  @Override
  public void inject(BlockedUserFragment blockedUserFragment) {  
    blockedUserFragmentMembersInjector.injectMembers(blockedUserFragment);
  }

  @Override
  public void inject(PictureFragment pictureFragment) {  
    pictureFragmentMembersInjector.injectMembers(pictureFragment);
  }

  @Override
  public void inject(ContactsSelectionFragment contactsSelectionFragment) {  
    // Overloads are chosen by static type. A SingleContactSelectionFragment or
    // RoomMembersSelectionFragment passed through a ContactsSelectionFragment reference lands here
    // and gets only the four base members.
    contactsSelectionFragmentMembersInjector.injectMembers(contactsSelectionFragment);
  }

  @Override
  public void inject(SingleContactSelectionFragment singleContactSelectionFragment) {  
    // Fills the ContactsSelectionFragment members through the chained injector, then the event
    // bus.
    singleContactSelectionFragmentMembersInjector.injectMembers(singleContactSelectionFragment);
  }

  @Override
  public void inject(RoomSettingsFragment roomSettingsFragment) {  
    roomSettingsFragmentMembersInjector.injectMembers(roomSettingsFragment);
  }

  @Override
  public void inject(RoomMembersSelectionFragment roomMembersSelectionFragment) {  
    // Fills the ContactsSelectionFragment members first, then event bus and settings.
    roomMembersSelectionFragmentMembersInjector.injectMembers(roomMembersSelectionFragment);
  }

  @Override
  public void inject(CountryPickerFragment countryPickerFragment) {  
    countryPickerFragmentMembersInjector.injectMembers(countryPickerFragment);
  }

  @Override
  public void inject(CryptoFileProvider cryptoFileProvider) {  
    cryptoFileProviderMembersInjector.injectMembers(cryptoFileProvider);
  }

  @Override
  public void inject(BackgroundUpdateService backgroundUpdateService) {  
    backgroundUpdateServiceMembersInjector.injectMembers(backgroundUpdateService);
  }

  @Override
  public void inject(RegistrationPhoneFragment registrationPhoneFragment) {  
    // Fills the base registration members first, then tracking info.
    registrationPhoneFragmentMembersInjector.injectMembers(registrationPhoneFragment);
  }

  @Override
  public void inject(PushTokenHandlerService pushTokenHandlerService) {  
    pushTokenHandlerServiceMembersInjector.injectMembers(pushTokenHandlerService);
  }

  @Override
  public void inject(UploadService uploadService) {  
    uploadServiceMembersInjector.injectMembers(uploadService);
  }

  @Override
  public void inject(RegistrationBaseFragment registrationBaseFragment) {  
    // Fills only the two base members. A subclass instance passed through a
    // RegistrationBaseFragment reference selects this overload and misses its own members.
    registrationBaseFragmentMembersInjector.injectMembers(registrationBaseFragment);
  }

  @Override
  public void inject(RegistrationVerificationCodeFragment registrationVerificationCodeFragment) {  
    // Fills the base registration members, then the key encryption member of the subclass.
    registrationVerificationCodeFragmentMembersInjector.injectMembers(registrationVerificationCodeFragment);
  }

  @Override
  public void inject(MainActivity mainActivity) {  
    mainActivityMembersInjector.injectMembers(mainActivity);
  }

  @Override
  public void inject(LibRegistrationActivity libRegistrationActivity) {  
    libRegistrationActivityMembersInjector.injectMembers(libRegistrationActivity);
  }

  @Override
  public void inject(RoomMembersSelectionActivity roomMembersSelectionActivity) {  
    roomMembersSelectionActivityMembersInjector.injectMembers(roomMembersSelectionActivity);
  }

  @Override
  public void inject(RoomSettingsActivity roomSettingsActivity) {  
    roomSettingsActivityMembersInjector.injectMembers(roomSettingsActivity);
  }

  @Override
  public void inject(RecipientChipView recipientChipView) {  
    recipientChipViewMembersInjector.injectMembers(recipientChipView);
  }

  @Override
  public void inject(ProfileFragment profileFragment) {  
    profileFragmentMembersInjector.injectMembers(profileFragment);
  }

  @Override
  public void inject(TrustedUsersFragment trustedUsersFragment) {  
    trustedUsersFragmentMembersInjector.injectMembers(trustedUsersFragment);
  }

  @Override
  public void inject(MessengerIdFragment messengerIdFragment) {  
    messengerIdFragmentMembersInjector.injectMembers(messengerIdFragment);
  }

  @Override
  public void inject(OtherUserProfileFragment otherUserProfileFragment) {  
    otherUserProfileFragmentMembersInjector.injectMembers(otherUserProfileFragment);
  }

  @Override
  public void inject(MessengerModuleFragment fragment) {  
    messengerModuleFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(WelcomeFragmentWithTokens fragment) {  
    // Fills the WelcomeFragmentSimple members through the chained injector before the six members
    // of this subclass.
    welcomeFragmentWithTokensMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(WelcomeFragmentSimple fragment) {  
    // Sets only the registration activity class. A WelcomeFragmentWithTokens referenced as
    // WelcomeFragmentSimple would get only that member.
    welcomeFragmentSimpleMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(MessageBox messageBox) {  
    messageBoxMembersInjector.injectMembers(messageBox);
  }

  @Override
  public void inject(VideoActivity videoActivity) {  
    videoActivityMembersInjector.injectMembers(videoActivity);
  }

  @Override
  public void inject(MainPreferenceFragment mainPreferenceFragment) {  
    mainPreferenceFragmentMembersInjector.injectMembers(mainPreferenceFragment);
  }

  @Override
  public void inject(EditProfileFragment editProfileFragment) {  
    // Runs the profile picture actions injector first, then the edit profile members.
    editProfileFragmentMembersInjector.injectMembers(editProfileFragment);
  }

  @Override
  public void inject(PictureCroppingActivity pictureCroppingActivity) {  
    pictureCroppingActivityMembersInjector.injectMembers(pictureCroppingActivity);
  }

  @Override
  public void inject(EditProfilePictureFragment editProfilePictureFragment) {  
    // Runs the profile picture actions injector first, then sets the db connection.
    editProfilePictureFragmentMembersInjector.injectMembers(editProfilePictureFragment);
  }

  @Override
  public void inject(MessageDeliveredAcknowledgeTaskService messageDeliveredAcknowledgeTaskService) {  
    messageDeliveredAcknowledgeTaskServiceMembersInjector.injectMembers(messageDeliveredAcknowledgeTaskService);
  }

  @Override
  public void inject(ContactsActivity contactsActivity) {  
    contactsActivityMembersInjector.injectMembers(contactsActivity);
  }

  @Override
  public void inject(NewConversationActivity newConversationActivity) {  
    newConversationActivityMembersInjector.injectMembers(newConversationActivity);
  }

  @Override
  public void inject(NewGroupFragment newGroupFragment) {  
    newGroupFragmentMembersInjector.injectMembers(newGroupFragment);
  }

  @Override
  public ScheduledExecutorService getSingleThreadExecutorService() {  
    // Returns the scoped single-thread scheduled executor, so every call yields the same instance.
    return getSingleThreadExecutorServiceProvider.get();
  }

  @Override
  public ExecutorService getFileSingleThreadExecutorService() {  
    return getFileSingleThreadExecutorServiceProvider.get();
  }

  @Override
  public DatabaseConnection<CursorLoader, Cursor> getDatabaseConnection() {  
    // Returns the same scoped connection that the screens and services receive through injection.
    return getDbProvider.get();
  }

  @Override
  public RegistrationManager getRegistrationManager() {  
    return getRegistrationManagerProvider.get();
  }

  @Override
  public Context getApplicationContext() {  
    return getApplicationContextProvider.get();
  }

  @Override
  public TokenProvider getTokenProvider() {  
    // Java keeps field and method names apart, so this method reads the field of the same name and
    // returns its scoped TokenProvider.
    return getTokenProvider.get();
  }

  @Override
  public Protocol createProtocol() {  
    // Each call returns the Protocol cached by the scoped provider. The first call builds it along
    // with any dependencies not yet created.
    return getProtocolProvider.get();
  }

  @Override
  public Provider<Protocol> getProtocolProvider() {  
    // Returns the provider itself, so a caller can delay creation until it calls get(). That value
    // is the same instance createProtocol returns.
    return getProtocolProvider;
  }

  @Override
  public MessengerConfig getMessengerConfig() {  
    return getMessengerConfigProvider.get();
  }

  @Override
  public MessengerSettings getMessengerSettings() {  
    return getMessengerSettingsProvider.get();
  }

  @Override
  public boolean isMessengerSettingsInitialized() {  
    // Unboxes the provider's Boolean. A null from the module factory would throw
    // NullPointerException here.
    return isMessengerSettingsInitializedProvider.get();
  }

  @Override
  public AddressBookConnection getAddressBookConnection() {  
    return getAddressBookConnectionProvider.get();
  }

  @Override
  public EventBus getEventBus() {  
    // Not cached by this component, so each call returns whatever LibModule yields for the event
    // bus.
    return getEventBusProvider.get();
  }

  @Override
  public FileExchangeUseCase getFileExchangeUseCase() {  
    return getFileExchangeUseCaseProvider.get();
  }

  @Override
  public BrainTracker getBrainTracker() {  
    return getBrainTrackerProvider.get();
  }

  @Override
  public BackgroundManager getBackgroundManager() {  
    return getBackgroundManagerProvider.get();
  }

  @Override
  public PrivatePublicKeyEncryption getPrivatePublicKeyEncryption() {  
    return getPrivatePublicKeyEncryptionProvider.get();
  }

  @Override
  public CryptoHelper getCryptoHelper() {  
    return getCryptoHelperProvider.get();
  }

  @Override
  public EncryptedDataManager encryptedDataManager() {  
    // Returns the scoped manager built over DaoSession, the same one Protocol and the profile
    // screens receive.
    return getEncryptedDataManagerProvider.get();
  }

  @Override
  public SharedPreferences getSharedPreferences() {  
    return getSharedPreferencesProvider.get();
  }

  @Override
  public Clock getClock() {  
    return getClockProvider.get();
  }

  @Override
  public NotificationHelper getNotificationHelper() {  
    return getNotificationHelperProvider.get();
  }

  @Override
  public PicassoEncrypted getPicassoEncrypted() {  
    return getPicassoEncryptedProvider.get();
  }

  @Override
  public InputMethodManager inputMethodManager() {  
    return provideInputMethodManagerProvider.get();
  }

  @Override
  public ServiceBinderHelper serviceBinderHelper() {  
    return provideServiceBinderHelperProvider.get();
  }

  @Override
  public RenderScript renderScriptContext() {  
    return provideRenderScriptContextProvider.get();
  }

  @Override
  public BatchTrackingHelper getBatchTrackingHelper() {  
    return batchTrackingHelperProvider.get();
  }

  @Override
  public Class<? extends AppCompatActivity> getRegistrationActivity() {  
    // Returns the Class to launch, not an activity, from the scoped AppActivitiesModule binding.
    return provideRegistrationActivityProvider.get();
  }

  @Override
  public Class<? extends AppCompatActivity> getPreferencesActivity() {  
    return providePreferencesActivityProvider.get();
  }

  @Override
  public Class<? extends AppCompatActivity> getProfileActivity() {  
    return provideProfileActivityProvider.get();
  }

  @Override
  public Class<? extends AppCompatActivity> getAboutActivity() {  
    return provideAboutActivityProvider.get();
  }

  @Override
  public Class<? extends BasePinLockManagerFragment> pinLockManagerClass() {  
    // Yields a fragment class, separate from the PinLockManager instance that pinLockManager
    // returns.
    return providePinLockManagerClassProvider.get();
  }

  @Override
  public Push push() {  
    // Returns the scoped Push built from context and settings, shared with ChatListFragment.
    return providePushProvider.get();
  }

  @Override
  public Settings settings() {  
    return provideSettingsProvider.get();
  }

  @Override
  public Fragments fragments() {  
    return provideFragmentsProvider.get();
  }

  @Override
  public HostApi hostApi() {  
    return provideHostApiProvider.get();
  }

  @Override
  public Directories directories() {  
    return provideDirectoriesProvider.get();
  }

  @Override
  public PushRegistrationInfoHolder pushRegistrationInfoHolder() {  
    return providePushRegistrationInfoHolderProvider.get();
  }

  @Override
  public TrackingInfo getTrackingInfo() {  
    // Unscoped, so each call asks TrackingInfo's factory again for a result.
    return trackingInfoProvider.get();
  }

  @Override
  public DismissedNotificationsKeeper dismissedNotificationsKeeper() {  
    // Unscoped, so this returns a value of its own rather than the one NotificationHelper received
    // at creation.
    return dismissedNotificationsKeeperProvider.get();
  }

  @Override
  public FileTransferManager getFileTransferManager() {  
    return provideFileTransferManagerProvider.get();
  }

  @Override
  public LocalFileHelper localFileHelper() {  
    return provideLocalFileHelperProvider.get();
  }

  @Override
  public DynamicDataProvider dynamicDataProvider() {  
    return provideDynamicDataProvider.get();
  }

  @Override
  public ProfilePictureLoader profilePictureLoader() {  
    return provideProfilePictureLoaderProvider.get();
  }

  @Override
  public MessageAcknowledger messageDeliveredAcknowledgementService() {  
    // Returns the scoped acknowledger that Protocol and ServerCommunication also hold.
    return provideMessageDeliveredAcknowledgementServiceProvider.get();
  }

  @Override
  public GcmNetworkManager gcmNetworkManager() {  
    return provideGcmNetworkManagerProvider.get();
  }

  @Override
  public PinLockManager pinLockManager() {  
    // Unscoped, so each call re-enters PinLockManagerModule with the current host API value.
    return providePinLockManagerProvider.get();
  }

  /**
   * Collects the three modules and creates the component. Setters return this for chaining, and
   * build may be called more than once.
   */
  public static final class Builder {
    /**
     * Required, because almost every provider is created from this module, and build throws when
     * it is missing.
     */
    private LibModule libModule;
    /**
     * Optional. build assigns a new default instance when it is unset.
     */
    private AppActivitiesModule appActivitiesModule;
    /**
     * Optional. build assigns a new default instance when it is unset.
     */
    private PinLockManagerModule pinLockManagerModule;
  
    private Builder() {  
    }
  
    /**
     * Checks the required module first, then fills in defaults, so a missing libModule fails
     * before any default module is created.
     */
    public LibComponent build() {  
      if (libModule == null) {
        // Thrown as IllegalStateException because the builder, not an argument, is incomplete at
        // this point.
        throw new IllegalStateException("libModule must be set");
      }
      if (appActivitiesModule == null) {
        this.appActivitiesModule = new AppActivitiesModule();
      }
      if (pinLockManagerModule == null) {
        this.pinLockManagerModule = new PinLockManagerModule();
      }
      // Passes itself to the private constructor, which reads the three module fields once.
      // Calling build again later produces a second, independent component.
      return new DaggerLibComponent(this);
    }
  
    /**
     * Rejects null at once with a NullPointerException naming the module. A later call replaces an
     * earlier module.
     */
    public Builder libModule(LibModule libModule) {  
      if (libModule == null) {
        throw new NullPointerException("libModule");
      }
      this.libModule = libModule;
      return this;
    }
  
    /**
     * Replaces the default activities module, which changes the activity classes every screen
     * receives.
     */
    public Builder appActivitiesModule(AppActivitiesModule appActivitiesModule) {  
      if (appActivitiesModule == null) {
        throw new NullPointerException("appActivitiesModule");
      }
      this.appActivitiesModule = appActivitiesModule;
      return this;
    }
  
    /**
     * Replaces the default pin lock module used to build PinLockManager for the notification
     * helper and for pinLockManager.
     */
    public Builder pinLockManagerModule(PinLockManagerModule pinLockManagerModule) {  
      if (pinLockManagerModule == null) {
        throw new NullPointerException("pinLockManagerModule");
      }
      this.pinLockManagerModule = pinLockManagerModule;
      return this;
    }
  }
}
