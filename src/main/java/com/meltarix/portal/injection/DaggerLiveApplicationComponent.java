/*
 * Wires the application's object graph: one component object holds a provider for each shared
 * service and a members injector for each class that receives injected fields, and its inject
 * methods fill those fields on objects the caller already created. Construction goes through
 * Builder, which demands an ApplicationModule and defaults the other four modules. The constructor
 * then runs initialize and initialize1 in that order, so every provider exists before any injector
 * that captures it. Scoped providers cache their first result, so all injected objects and
 * getTracker share one instance per component, for example one Tracker and one OkHttpClient.
 */
package com.meltarix.portal.injection;

import android.content.Context;
import android.util.DisplayMetrics;

import com.melletix.k9.Preferences;
import com.melletix.k9.activity.K9Activity;
import com.melletix.k9.activity.K9Activity_MembersInjector;
import com.melletix.k9.activity.setup.AccountSetupCheckSettingsActivity;
import com.melletix.k9.activity.setup.AccountSetupCheckSettingsActivity_MembersInjector;
import com.melletix.k9.activity.setup.AccountSetupNames;
import com.melletix.k9.activity.setup.AccountSetupNames_MembersInjector;
import com.melletix.k9.activity.setup.AccountSetupSelectAccountTypeActivity;
import com.melletix.k9.activity.setup.AccountSetupSelectAccountTypeActivity_MembersInjector;
import com.melletix.k9.activity.setup.K9SetupActivity;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingController_MembersInjector;
import com.melletix.k9.controller.RestMessagingController;
import com.melletix.k9.controller.RestMessagingController_MembersInjector;
import com.squareup.okhttp.OkHttpClient;
import com.meltarix.portal.adapter.RestUiController;
import com.meltarix.portal.adapter.RestUiController_MembersInjector;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.adapter.UserActionPerformer_MembersInjector;
import com.meltarix.portal.ads.interstitial.InterstitialLoadingFragment;
import com.meltarix.portal.ads.interstitial.InterstitialLoadingFragment_MembersInjector;
import com.meltarix.portal.ads.interstitial.InterstitialResult;
import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.android.lib.forceupdate.ForceUpdateController;
import com.meltarix.portal.authenticator.oauth2client.OAuthCredentialStore;
import com.meltarix.portal.authenticator.oauth2client.OAuthCredentialStore_MembersInjector;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.commands.Command;
import com.meltarix.portal.commands.CommandBase;
import com.meltarix.portal.commands.CommandBase_MembersInjector;
import com.meltarix.portal.commands.SyncCommand;
import com.meltarix.portal.commands.ads.CheckInterstitialCommand;
import com.meltarix.portal.commands.ads.CheckInterstitialCommand_MembersInjector;
import com.meltarix.portal.commands.ads.UpdateNmaCommand;
import com.meltarix.portal.commands.ads.UpdateNmaCommand_MembersInjector;
import com.meltarix.portal.commands.forceupdate.ForceUpdateCommand;
import com.meltarix.portal.commands.forceupdate.ForceUpdateCommand_MembersInjector;
import com.meltarix.portal.commands.mail.CommandFactory;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.helper.MailboxRefreshHelper;
import com.meltarix.portal.helper.UASHelper;
import com.meltarix.portal.helper.UASHelper_MembersInjector;
import com.meltarix.portal.injection.modules.AppWidgetModule;
import com.meltarix.portal.injection.modules.AppWidgetModule_ProvideAppWidgetControllerFactory;
import com.meltarix.portal.injection.modules.AppWidgetModule_ProvideAppWidgetDatabaseFactory;
import com.meltarix.portal.injection.modules.AppWidgetModule_ProvideAppWidgetUpdaterFactory;
import com.meltarix.portal.injection.modules.AppWidgetModule_ProvideCompactAppWidgetUpdaterFactory;
import com.meltarix.portal.injection.modules.ApplicationModule;
import com.meltarix.portal.injection.modules.ApplicationModule_ProvideApplicationContextFactory;
import com.meltarix.portal.injection.modules.ApplicationModule_ProvideCommandFactoryFactory;
import com.meltarix.portal.injection.modules.ApplicationModule_ProvideDisplayMetricsFactory;
import com.meltarix.portal.injection.modules.ApplicationModule_ProvideForceUpdateControllerFactory;
import com.meltarix.portal.injection.modules.ApplicationModule_ProvidePreferencesFactory;
import com.meltarix.portal.injection.modules.NetworkModule;
import com.meltarix.portal.injection.modules.NetworkModule_ProvideHeaderInterceptorFactory;
import com.meltarix.portal.injection.modules.NetworkModule_ProvideMailCommunicatorProviderFactory;
import com.meltarix.portal.injection.modules.NetworkModule_ProvideNonRedirectOkHttpClientFactory;
import com.meltarix.portal.injection.modules.NetworkModule_ProvideOkClientFactory;
import com.meltarix.portal.injection.modules.NetworkModule_ProvideOkHttpClientFactory;
import com.meltarix.portal.injection.modules.PCLModule;
import com.meltarix.portal.injection.modules.PCLModule_ProvidePCLDatabaseFactory;
import com.meltarix.portal.injection.modules.PCLModule_ProvidePCLMessageBuilderFactory;
import com.meltarix.portal.injection.modules.TrackerModule;
import com.meltarix.portal.injection.modules.TrackerModule_ProvideTrackerHelperFactory;
import com.meltarix.portal.k9ui.activity.BillingActivity;
import com.meltarix.portal.k9ui.activity.BillingActivity_MembersInjector;
import com.meltarix.portal.k9ui.activity.FolderManagementActivity;
import com.meltarix.portal.k9ui.activity.FolderManagementActivity_MembersInjector;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;
import com.meltarix.portal.k9ui.activity.LockScreenActivity_MembersInjector;
import com.meltarix.portal.k9ui.activity.MailComposeActivity;
import com.meltarix.portal.k9ui.activity.MailComposeActivity_MembersInjector;
import com.meltarix.portal.k9ui.activity.MessageSentActivity;
import com.meltarix.portal.k9ui.activity.MessageSentActivity_MembersInjector;
import com.meltarix.portal.k9ui.activity.NotificationIntentHandlingService;
import com.meltarix.portal.k9ui.activity.NotificationIntentHandlingService_MembersInjector;
import com.meltarix.portal.k9ui.fragment.AccountSettingsFragment;
import com.meltarix.portal.k9ui.fragment.AccountSettingsFragment_MembersInjector;
import com.meltarix.portal.k9ui.fragment.FolderOperationTaskFragment;
import com.meltarix.portal.k9ui.fragment.FolderOperationTaskFragment_MembersInjector;
import com.meltarix.portal.k9ui.fragment.LoginFragment;
import com.meltarix.portal.k9ui.fragment.LoginFragment_MembersInjector;
import com.meltarix.portal.k9ui.fragment.compose.EncryptedMailComposeFragment;
import com.meltarix.portal.k9ui.fragment.compose.EncryptedMailComposeFragment_MembersInjector;
import com.meltarix.portal.k9ui.fragment.compose.MailComposeFragment;
import com.meltarix.portal.k9ui.fragment.compose.MailComposeFragment_MembersInjector;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.restmail.RESTStore_MembersInjector;
import com.meltarix.portal.k9ui.restmigration.RestMigrationService;
import com.meltarix.portal.k9ui.restmigration.RestMigrationService_MembersInjector;
import com.meltarix.portal.network.HeaderInterceptor;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.MailCommunicatorProvider;
import com.meltarix.portal.network.MailCommunicatorProvider_MembersInjector;
import com.meltarix.portal.network.MailCommunicator_MembersInjector;
import com.meltarix.portal.network.auth.TokenAuthenticator;
import com.meltarix.portal.network.auth.TokenAuthenticator_MembersInjector;
import com.meltarix.portal.network.auth.UasAuthenticator;
import com.meltarix.portal.network.auth.UasAuthenticator_MembersInjector;
import com.meltarix.portal.pcl.controller.PCLDatabase;
import com.meltarix.portal.pcl.controller.PCLMessageBuilder;
import com.meltarix.portal.pcl.controller.ProductCommunicationController;
import com.meltarix.portal.pcl.controller.ProductCommunicationController_MembersInjector;
import com.meltarix.portal.pcl.controller.ProductCommunicationProvider;
import com.meltarix.portal.pcl.controller.ProductCommunicationProvider_MembersInjector;
import com.meltarix.portal.preferences.PinPreferenceFragment;
import com.meltarix.portal.preferences.PinPreferenceFragment_MembersInjector;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.service.UserActionServiceHelper;
import com.meltarix.portal.service.UserActionServiceHelper_MembersInjector;
import com.meltarix.portal.tracking.ActivityLifecycleTracker;
import com.meltarix.portal.tracking.ActivityLifecycleTracker_MembersInjector;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSingleton;
import com.meltarix.portal.tracking.TrackerSingleton_MembersInjector;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.BaseActivity_MembersInjector;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.HostActivity_MembersInjector;
import com.meltarix.portal.ui.MailViewActivity;
import com.meltarix.portal.ui.MailViewActivity_MembersInjector;
import com.meltarix.portal.ui.NavigationDrawerFragment;
import com.meltarix.portal.ui.NavigationDrawerFragment_MembersInjector;
import com.meltarix.portal.ui.appwidget.AbstractAppWidgetUpdater;
import com.meltarix.portal.ui.appwidget.AbstractAppWidgetUpdater_MembersInjector;
import com.meltarix.portal.ui.appwidget.AbstractRemoteViewFactory;
import com.meltarix.portal.ui.appwidget.AbstractRemoteViewFactory_MembersInjector;
import com.meltarix.portal.ui.appwidget.AppWidgetProvider;
import com.meltarix.portal.ui.appwidget.AppWidgetProvider_MembersInjector;
import com.meltarix.portal.ui.appwidget.AppWidgetUpdater;
import com.meltarix.portal.ui.appwidget.CompactAppWidgetProvider;
import com.meltarix.portal.ui.appwidget.CompactAppWidgetProvider_MembersInjector;
import com.meltarix.portal.ui.appwidget.CompactAppWidgetUpdater;
import com.meltarix.portal.ui.appwidget.config.AbstractAppWidgetConfigurationActivity;
import com.meltarix.portal.ui.appwidget.config.AbstractAppWidgetConfigurationActivity_MembersInjector;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController_MembersInjector;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetDatabase;
import com.meltarix.portal.ui.attachment.AttachmentListAdapter;
import com.meltarix.portal.ui.attachment.AttachmentListAdapter_MembersInjector;
import com.meltarix.portal.ui.attachment.AttachmentListFragment;
import com.meltarix.portal.ui.attachment.AttachmentListFragment_MembersInjector;
import com.meltarix.portal.ui.folder.FolderClickListener;
import com.meltarix.portal.ui.folder.FolderClickListener_MembersInjector;
import com.meltarix.portal.ui.mail.ActionModeMenuActions;
import com.meltarix.portal.ui.mail.ActionModeMenuActions_MembersInjector;
import com.meltarix.portal.ui.mail.MailListFragment;
import com.meltarix.portal.ui.mail.MailListFragment_MembersInjector;
import com.meltarix.portal.ui.mailview.MailViewFragment;
import com.meltarix.portal.ui.mailview.MailViewFragment_MembersInjector;
import com.meltarix.portal.ui.pgp.ActivatePGPOnMobileDialogFragment;
import com.meltarix.portal.ui.pgp.ActivatePGPOnMobileDialogFragment_MembersInjector;
import com.meltarix.portal.ui.pgp.EnterPasswordDialogFragment;
import com.meltarix.portal.ui.pgp.EnterPasswordDialogFragment_MembersInjector;
import com.meltarix.portal.ui.pgp.PublicKeyImportDialogFragment;
import com.meltarix.portal.ui.pgp.PublicKeyImportDialogFragment_MembersInjector;
import com.meltarix.portal.ui.pgp.keychain.PGPKeysListActivity;
import com.meltarix.portal.ui.pgp.keychain.PGPKeysListActivity_MembersInjector;
import com.meltarix.portal.ui.pgp.publicdirectory.PublicKeysImportDialogFragment;
import com.meltarix.portal.ui.pgp.publicdirectory.PublicKeysImportDialogFragment_MembersInjector;
import com.meltarix.portal.ui.pgp.setup.PGPEnterCodeFragment;
import com.meltarix.portal.ui.pgp.setup.PGPEnterCodeFragment_MembersInjector;
import com.meltarix.portal.ui.pgp.setup.PGPSetupFinishedFragment;
import com.meltarix.portal.ui.pgp.setup.PGPSetupFinishedFragment_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import java.util.List;

import javax.inject.Provider;

import retrofit.client.OkClient;

/**
 * Implements LiveApplicationComponent by forwarding each inject overload to a members injector
 * built once in the constructor. The fields below are written only during construction and read
 * afterwards, so an instance is fully wired before build returns it.
 */
public final class DaggerLiveApplicationComponent implements LiveApplicationComponent {
  /**
   * Root of most chains: the application Context comes from ApplicationModule and is cached. It is
   * then handed to the header interceptor, preferences, display metrics, both databases and
   * several injectors.
   */
  private Provider<Context> provideApplicationContextProvider;
  private Provider<HeaderInterceptor> provideHeaderInterceptorProvider;
  /**
   * Two separate cached HTTP clients built from the same header interceptor. The authenticators
   * get only the non-redirect one, MailCommunicator gets both, and the retrofit OkClient is built
   * from the plain one.
   */
  private Provider<OkHttpClient> provideOkHttpClientProvider;
  private Provider<OkHttpClient> provideNonRedirectOkHttpClientProvider;
  private Provider<OkClient> provideOkClientProvider;
  /**
   * Members injectors hold the providers they were created with and, on each inject call, copy
   * values from them into the target's fields; they never create the target object.
   */
  private MembersInjector<MailCommunicator> mailCommunicatorMembersInjector;
  private MembersInjector<TokenAuthenticator> tokenAuthenticatorMembersInjector;
  private MembersInjector<UasAuthenticator> uasAuthenticatorMembersInjector;
  private Provider<MailCommunicatorProvider> provideMailCommunicatorProvider;
  /**
   * Shared root injector for every command type. The Command, AsyncCommand and SyncCommand
   * injectors below only forward to it, so a command subclass gets its base fields from here.
   */
  private MembersInjector<CommandBase> commandBaseMembersInjector;
  /**
   * The suffixes 1 and 2 on later command injectors only tell apart the same generic types with
   * different type arguments (Void, List of NativeMessageAdResponse, InterstitialResult). Each is
   * a separate object, but all of them end at commandBaseMembersInjector.
   */
  private MembersInjector<Command<Void>> commandMembersInjector;
  private MembersInjector<AsyncCommand<Void>> asyncCommandMembersInjector;
  private Provider<ForceUpdateController> provideForceUpdateControllerProvider;
  private MembersInjector<ForceUpdateCommand> forceUpdateCommandMembersInjector;
  private MembersInjector<Command<List<NativeMessageAdResponse>>> commandMembersInjector1;
  private MembersInjector<SyncCommand<List<NativeMessageAdResponse>>> syncCommandMembersInjector;
  private MembersInjector<UpdateNmaCommand> updateNmaCommandMembersInjector;
  private Provider<Preferences> providePreferencesProvider;
  private MembersInjector<MailCommunicatorProvider> mailCommunicatorProviderMembersInjector;
  private MembersInjector<Command<InterstitialResult>> commandMembersInjector2;
  private MembersInjector<AsyncCommand<InterstitialResult>> asyncCommandMembersInjector1;
  private Provider<DisplayMetrics> provideDisplayMetricsProvider;
  private MembersInjector<CheckInterstitialCommand> checkInterstitialCommandMembersInjector;
  private MembersInjector<RESTStore> rESTStoreMembersInjector;
  private Provider<PCLDatabase> providePCLDatabaseProvider;
  /**
   * Cached Tracker that getTracker returns and that far more injectors take than any other
   * provider, so changing its scope would change what nearly every screen records through.
   */
  private Provider<Tracker> provideTrackerHelperProvider;
  private MembersInjector<ProductCommunicationProvider> productCommunicationProviderMembersInjector;
  private Provider<PCLMessageBuilder> providePCLMessageBuilderProvider;
  private MembersInjector<ProductCommunicationController> productCommunicationControllerMembersInjector;
  private Provider<AppWidgetDatabase> provideAppWidgetDatabaseProvider;
  private MembersInjector<AppWidgetController> appWidgetControllerMembersInjector;
  private Provider<CommandFactory> provideCommandFactoryProvider;
  private MembersInjector<MailViewFragment> mailViewFragmentMembersInjector;
  private MembersInjector<MailComposeFragment> mailComposeFragmentMembersInjector;
  private MembersInjector<EncryptedMailComposeFragment> encryptedMailComposeFragmentMembersInjector;
  private MembersInjector<FolderOperationTaskFragment> folderOperationTaskFragmentMembersInjector;
  private Provider<AppWidgetUpdater> provideAppWidgetUpdaterProvider;
  private MembersInjector<AppWidgetProvider> appWidgetProviderMembersInjector;
  private Provider<CompactAppWidgetUpdater> provideCompactAppWidgetUpdaterProvider;
  private MembersInjector<CompactAppWidgetProvider> compactAppWidgetProviderMembersInjector;
  private MembersInjector<AbstractRemoteViewFactory> abstractRemoteViewFactoryMembersInjector;
  /**
   * Unlike every other provider field here, this one is not wrapped in ScopedProvider. Each get
   * calls the module factory again instead of returning a cached instance.
   */
  private Provider<AppWidgetController> provideAppWidgetControllerProvider;
  private MembersInjector<AbstractAppWidgetUpdater> abstractAppWidgetUpdaterMembersInjector;
  private MembersInjector<UserActionPerformer> userActionPerformerMembersInjector;
  private MembersInjector<BaseActivity> baseActivityMembersInjector;
  private MembersInjector<MailViewActivity> mailViewActivityMembersInjector;
  private MembersInjector<MailComposeActivity> mailComposeActivityMembersInjector;
  private MembersInjector<HostActivity> hostActivityMembersInjector;
  private MembersInjector<LockScreenActivity> lockScreenActivityMembersInjector;
  private MembersInjector<BillingActivity> billingActivityMembersInjector;
  private MembersInjector<MessageSentActivity> messageSentActivityMembersInjector;
  private MembersInjector<AbstractAppWidgetConfigurationActivity> abstractAppWidgetConfigurationActivityMembersInjector;
  private MembersInjector<PGPKeysListActivity> pGPKeysListActivityMembersInjector;
  private MembersInjector<MailListFragment> mailListFragmentMembersInjector;
  private MembersInjector<NavigationDrawerFragment> navigationDrawerFragmentMembersInjector;
  private MembersInjector<K9Activity> k9ActivityMembersInjector;
  private MembersInjector<AccountSetupCheckSettingsActivity> accountSetupCheckSettingsActivityMembersInjector;
  private MembersInjector<AccountSetupNames> accountSetupNamesMembersInjector;
  private MembersInjector<K9SetupActivity> k9SetupActivityMembersInjector;
  private MembersInjector<AccountSetupSelectAccountTypeActivity> accountSetupSelectAccountTypeActivityMembersInjector;
  private MembersInjector<MessagingController> messagingControllerMembersInjector;
  private MembersInjector<RestMessagingController> restMessagingControllerMembersInjector;
  private MembersInjector<InterstitialLoadingFragment> interstitialLoadingFragmentMembersInjector;
  private MembersInjector<AttachmentListFragment> attachmentListFragmentMembersInjector;
  private MembersInjector<AttachmentListAdapter> attachmentListAdapterMembersInjector;
  private MembersInjector<AccountSettingsFragment> accountSettingsFragmentMembersInjector;
  private MembersInjector<FolderManagementActivity> folderManagementActivityMembersInjector;
  private MembersInjector<NotificationIntentHandlingService> notificationIntentHandlingServiceMembersInjector;
  private MembersInjector<PinPreferenceFragment> pinPreferenceFragmentMembersInjector;
  private MembersInjector<RestMigrationService> restMigrationServiceMembersInjector;
  private MembersInjector<UserActionServiceHelper> userActionServiceHelperMembersInjector;
  private MembersInjector<ActivityLifecycleTracker> activityLifecycleTrackerMembersInjector;
  private MembersInjector<FolderClickListener> folderClickListenerMembersInjector;
  private MembersInjector<ActionModeMenuActions> actionModeMenuActionsMembersInjector;
  private MembersInjector<ActivatePGPOnMobileDialogFragment> activatePGPOnMobileDialogFragmentMembersInjector;
  private MembersInjector<EnterPasswordDialogFragment> enterPasswordDialogFragmentMembersInjector;
  private MembersInjector<PublicKeysImportDialogFragment> publicKeysImportDialogFragmentMembersInjector;
  private MembersInjector<PublicKeyImportDialogFragment> publicKeyImportDialogFragmentMembersInjector;
  private MembersInjector<PGPEnterCodeFragment> pGPEnterCodeFragmentMembersInjector;
  private MembersInjector<PGPSetupFinishedFragment> pGPSetupFinishedFragmentMembersInjector;
  private MembersInjector<UASHelper> uASHelperMembersInjector;
  private MembersInjector<TrackerSingleton> trackerSingletonMembersInjector;
  private MembersInjector<LoginFragment> loginFragmentMembersInjector;
  private MembersInjector<RestUiController> restUiControllerMembersInjector;
  private MembersInjector<OAuthCredentialStore> oAuthCredentialStoreMembersInjector;

  /**
   * Reachable only through Builder.build, which has already filled every module field, so
   * initialize can read builder.applicationModule and the other modules without null checks.
   */
  private DaggerLiveApplicationComponent(Builder builder) {  
    // Checked only when the JVM runs with assertions enabled; otherwise a null builder fails at
    // the first module read in initialize.
    assert builder != null;
    // initialize must run first: initialize1 reads provideTrackerHelperProvider and
    // provideApplicationContextProvider, which are assigned there, and with the order swapped it
    // would pass null into its injectors.
    initialize(builder);
    // Creates the remaining injectors, all of which need only the tracker or the context provider.
    initialize1(builder);
  }
  
  /**
   * The only way to obtain a Builder, because its constructor is private.
   */
  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Assigns fields in dependency order. Each create call receives the current value of the
   * provider fields it needs, not a live reference to the field, so a provider must be assigned on
   * an earlier line than any factory or injector that takes it. Example: the header interceptor
   * line follows the context line because its factory takes provideApplicationContextProvider;
   * reversing them would hand the factory null.
   */
  private void initialize(final Builder builder) {
    // Wrapping in ScopedProvider makes the first get call the module and every later get return
    // that same Context.
    this.provideApplicationContextProvider = ScopedProvider.create(ApplicationModule_ProvideApplicationContextFactory.create(builder.applicationModule));
    // The interceptor factory needs the Context provider, so it is created right after it and
    // cached like it.
    this.provideHeaderInterceptorProvider = ScopedProvider.create(NetworkModule_ProvideHeaderInterceptorFactory.create(builder.networkModule, provideApplicationContextProvider));
    // Both client factories take the one cached interceptor, so the same interceptor object sits
    // in both clients while the client objects themselves stay distinct.
    this.provideOkHttpClientProvider = ScopedProvider.create(NetworkModule_ProvideOkHttpClientFactory.create(builder.networkModule, provideHeaderInterceptorProvider));
    // Cached on its own, this client is the one passed to TokenAuthenticator and UasAuthenticator,
    // and to MailCommunicator next to the plain client.
    this.provideNonRedirectOkHttpClientProvider = ScopedProvider.create(NetworkModule_ProvideNonRedirectOkHttpClientFactory.create(builder.networkModule, provideHeaderInterceptorProvider));
    // The retrofit OkClient is built from provideOkHttpClientProvider rather than the non-redirect
    // provider; ProductCommunicationController also receives it.
    this.provideOkClientProvider = ScopedProvider.create(NetworkModule_ProvideOkClientFactory.create(builder.networkModule, provideOkHttpClientProvider));
    // MailCommunicator's injector takes no supertype injector, only the three network providers.
    // Because all three are scoped, every MailCommunicator receives the same three client objects.
    this.mailCommunicatorMembersInjector = MailCommunicator_MembersInjector.create(provideOkHttpClientProvider, provideNonRedirectOkHttpClientProvider, provideOkClientProvider);
    // Besides the non-redirect client, the token authenticator also receives the cached Context.
    this.tokenAuthenticatorMembersInjector = TokenAuthenticator_MembersInjector.create(provideApplicationContextProvider, provideNonRedirectOkHttpClientProvider);
    this.uasAuthenticatorMembersInjector = UasAuthenticator_MembersInjector.create(provideNonRedirectOkHttpClientProvider);
    // This factory takes no other provider, so the MailCommunicatorProvider it caches is not run
    // through mailCommunicatorProviderMembersInjector by this component. Its Preferences field is
    // set only by a separate inject(MailCommunicatorProvider) call.
    this.provideMailCommunicatorProvider = ScopedProvider.create(NetworkModule_ProvideMailCommunicatorProviderFactory.create(builder.networkModule));
    // Every command chain in this component ends here, so all commands share the one cached
    // MailCommunicatorProvider.
    this.commandBaseMembersInjector = CommandBase_MembersInjector.create(provideMailCommunicatorProvider);
    // delegatingTo yields an injector that only runs the given injector, so injecting a Command of
    // Void sets just the CommandBase fields.
    this.commandMembersInjector = MembersInjectors.<Command<Void>>delegatingTo(commandBaseMembersInjector);
    // Completes the Void chain AsyncCommand to Command to CommandBase, which ForceUpdateCommand
    // builds on two lines below.
    this.asyncCommandMembersInjector = MembersInjectors.<AsyncCommand<Void>>delegatingTo(commandMembersInjector);
    // The force-update controller depends on the Context and is cached, so every
    // ForceUpdateCommand shares one controller.
    this.provideForceUpdateControllerProvider = ScopedProvider.create(ApplicationModule_ProvideForceUpdateControllerFactory.create(builder.applicationModule, provideApplicationContextProvider));
    // ForceUpdateCommand's injector first runs the AsyncCommand chain, which sets the CommandBase
    // fields, then sets its own ForceUpdateController field.
    this.forceUpdateCommandMembersInjector = ForceUpdateCommand_MembersInjector.create(asyncCommandMembersInjector, provideForceUpdateControllerProvider);
    // Same forwarding chain as for Void, built again for the List of NativeMessageAdResponse type
    // argument because a MembersInjector is typed per generic instantiation.
    this.commandMembersInjector1 = MembersInjectors.<Command<List<NativeMessageAdResponse>>>delegatingTo(commandBaseMembersInjector);
    // SyncCommand takes the place of AsyncCommand in this chain; it still adds no fields of its
    // own.
    this.syncCommandMembersInjector = MembersInjectors.<SyncCommand<List<NativeMessageAdResponse>>>delegatingTo(commandMembersInjector1);
    // UpdateNmaCommand receives the CommandBase fields through the sync chain, then the cached
    // Context.
    this.updateNmaCommandMembersInjector = UpdateNmaCommand_MembersInjector.create(syncCommandMembersInjector, provideApplicationContextProvider);
    // Preferences depends on the Context and is cached; in this component only the
    // MailCommunicatorProvider injector consumes it.
    this.providePreferencesProvider = ScopedProvider.create(ApplicationModule_ProvidePreferencesFactory.create(builder.applicationModule, provideApplicationContextProvider));
    this.mailCommunicatorProviderMembersInjector = MailCommunicatorProvider_MembersInjector.create(providePreferencesProvider);
    // Third forwarding chain, for the InterstitialResult type argument, again ending at the
    // CommandBase injector.
    this.commandMembersInjector2 = MembersInjectors.<Command<InterstitialResult>>delegatingTo(commandBaseMembersInjector);
    this.asyncCommandMembersInjector1 = MembersInjectors.<AsyncCommand<InterstitialResult>>delegatingTo(commandMembersInjector2);
    // Cached after the first get; CheckInterstitialCommand is its only consumer here.
    this.provideDisplayMetricsProvider = ScopedProvider.create(ApplicationModule_ProvideDisplayMetricsFactory.create(builder.applicationModule, provideApplicationContextProvider));
    // CheckInterstitialCommand gets the CommandBase fields through the InterstitialResult async
    // chain, then the DisplayMetrics.
    this.checkInterstitialCommandMembersInjector = CheckInterstitialCommand_MembersInjector.create(asyncCommandMembersInjector1, provideDisplayMetricsProvider);
    // MembersInjectors.noOp() as the first argument means no supertype fields are set for
    // RESTStore; only the same cached MailCommunicatorProvider the commands use is set.
    this.rESTStoreMembersInjector = RESTStore_MembersInjector.create(MembersInjectors.noOp(), provideMailCommunicatorProvider);
    // The PCL database needs the Context and is cached, so the provider and controller injected
    // below share one database object.
    this.providePCLDatabaseProvider = ScopedProvider.create(PCLModule_ProvidePCLDatabaseFactory.create(builder.pCLModule, provideApplicationContextProvider));
    // The tracker factory takes no other provider, so a Tracker can be created without the Context
    // ever being requested.
    this.provideTrackerHelperProvider = ScopedProvider.create(TrackerModule_ProvideTrackerHelperFactory.create(builder.trackerModule));
    // ProductCommunicationProvider gets the shared database and the shared Tracker.
    this.productCommunicationProviderMembersInjector = ProductCommunicationProvider_MembersInjector.create(providePCLDatabaseProvider, provideTrackerHelperProvider);
    // The message builder factory needs only PCLModule and is cached for
    // ProductCommunicationController.
    this.providePCLMessageBuilderProvider = ScopedProvider.create(PCLModule_ProvidePCLMessageBuilderFactory.create(builder.pCLModule));
    // ProductCommunicationController receives four cached values: the PCL database, the Context,
    // the retrofit OkClient and the message builder.
    this.productCommunicationControllerMembersInjector = ProductCommunicationController_MembersInjector.create(providePCLDatabaseProvider, provideApplicationContextProvider, provideOkClientProvider, providePCLMessageBuilderProvider);
    // The widget database depends on the Context and is cached; AppWidgetController's injector is
    // its only consumer.
    this.provideAppWidgetDatabaseProvider = ScopedProvider.create(AppWidgetModule_ProvideAppWidgetDatabaseFactory.create(builder.appWidgetModule, provideApplicationContextProvider));
    this.appWidgetControllerMembersInjector = AppWidgetController_MembersInjector.create(provideAppWidgetDatabaseProvider, provideApplicationContextProvider);
    // The CommandFactory factory takes no other provider. Its one cached instance is shared by the
    // mail view, compose and folder operation fragments.
    this.provideCommandFactoryProvider = ScopedProvider.create(ApplicationModule_ProvideCommandFactoryFactory.create(builder.applicationModule));
    // The mail view fragment has a no-op supertype injector, so only the Tracker and
    // CommandFactory fields are set.
    this.mailViewFragmentMembersInjector = MailViewFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider, provideCommandFactoryProvider);
    // Note the argument order differs from the mail view line (command factory before tracker); it
    // must match the create signature of this particular injector.
    this.mailComposeFragmentMembersInjector = MailComposeFragment_MembersInjector.create(MembersInjectors.noOp(), provideCommandFactoryProvider, provideTrackerHelperProvider);
    // EncryptedMailComposeFragment's supertype injector is the MailComposeFragment injector. One
    // inject call therefore sets the command factory and tracker handled by that injector, then
    // the subclass's own tracker field. This is why mailComposeFragmentMembersInjector has to be
    // assigned on the line before.
    this.encryptedMailComposeFragmentMembersInjector = EncryptedMailComposeFragment_MembersInjector.create(mailComposeFragmentMembersInjector, provideTrackerHelperProvider);
    // FolderOperationTaskFragment needs only the shared CommandFactory.
    this.folderOperationTaskFragmentMembersInjector = FolderOperationTaskFragment_MembersInjector.create(MembersInjectors.noOp(), provideCommandFactoryProvider);
    // The full and compact widget providers each get their own cached updater from separate module
    // methods, so the two widget kinds never share an updater object.
    this.provideAppWidgetUpdaterProvider = ScopedProvider.create(AppWidgetModule_ProvideAppWidgetUpdaterFactory.create(builder.appWidgetModule));
    this.appWidgetProviderMembersInjector = AppWidgetProvider_MembersInjector.create(MembersInjectors.noOp(), provideAppWidgetUpdaterProvider);
    this.provideCompactAppWidgetUpdaterProvider = ScopedProvider.create(AppWidgetModule_ProvideCompactAppWidgetUpdaterFactory.create(builder.appWidgetModule));
    this.compactAppWidgetProviderMembersInjector = CompactAppWidgetProvider_MembersInjector.create(MembersInjectors.noOp(), provideCompactAppWidgetUpdaterProvider);
    // AbstractRemoteViewFactory has no supertype injector argument and receives only the Context.
    this.abstractRemoteViewFactoryMembersInjector = AbstractRemoteViewFactory_MembersInjector.create(provideApplicationContextProvider);
    // AbstractAppWidgetUpdater on the next line is the only consumer of this uncached provider, so
    // each inject of an updater asks the module for a controller afresh.
    this.provideAppWidgetControllerProvider = AppWidgetModule_ProvideAppWidgetControllerFactory.create(builder.appWidgetModule);
    // Sets three fields on a widget updater: the Context, a controller from the uncached provider,
    // and the Tracker.
    this.abstractAppWidgetUpdaterMembersInjector = AbstractAppWidgetUpdater_MembersInjector.create(provideApplicationContextProvider, provideAppWidgetControllerProvider, provideTrackerHelperProvider);
    this.userActionPerformerMembersInjector = UserActionPerformer_MembersInjector.create(provideTrackerHelperProvider);
    // Base activity injector; the eight activity injectors that follow pass it as their supertype
    // injector, so each sets the BaseActivity tracker field before its own.
    this.baseActivityMembersInjector = BaseActivity_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    // Each of these activity injectors takes the same cached Tracker as the base injector, so the
    // base field and the subclass field point to one object.
    this.mailViewActivityMembersInjector = MailViewActivity_MembersInjector.create(baseActivityMembersInjector, provideTrackerHelperProvider);
    this.mailComposeActivityMembersInjector = MailComposeActivity_MembersInjector.create(baseActivityMembersInjector, provideTrackerHelperProvider);
    this.hostActivityMembersInjector = HostActivity_MembersInjector.create(baseActivityMembersInjector, provideTrackerHelperProvider);
    this.lockScreenActivityMembersInjector = LockScreenActivity_MembersInjector.create(baseActivityMembersInjector, provideTrackerHelperProvider);
    this.billingActivityMembersInjector = BillingActivity_MembersInjector.create(baseActivityMembersInjector, provideTrackerHelperProvider);
    this.messageSentActivityMembersInjector = MessageSentActivity_MembersInjector.create(baseActivityMembersInjector, provideTrackerHelperProvider);
    this.abstractAppWidgetConfigurationActivityMembersInjector = AbstractAppWidgetConfigurationActivity_MembersInjector.create(baseActivityMembersInjector, provideTrackerHelperProvider);
    this.pGPKeysListActivityMembersInjector = PGPKeysListActivity_MembersInjector.create(baseActivityMembersInjector, provideTrackerHelperProvider);
    // Fragments and K-9 classes from here on mostly use a no-op supertype and set only the
    // Tracker.
    this.mailListFragmentMembersInjector = MailListFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.navigationDrawerFragmentMembersInjector = NavigationDrawerFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    // Root of the second activity hierarchy; the K-9 setup activities below chain through it
    // instead of through the BaseActivity injector.
    this.k9ActivityMembersInjector = K9Activity_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.accountSetupCheckSettingsActivityMembersInjector = AccountSetupCheckSettingsActivity_MembersInjector.create(k9ActivityMembersInjector, provideTrackerHelperProvider);
    this.accountSetupNamesMembersInjector = AccountSetupNames_MembersInjector.create(k9ActivityMembersInjector, provideTrackerHelperProvider);
    // K9SetupActivity adds nothing of its own, so its injector forwards to the K9Activity one. The
    // account type activity on the next line chains through it, giving three levels.
    this.k9SetupActivityMembersInjector = MembersInjectors.<K9SetupActivity>delegatingTo(k9ActivityMembersInjector);
    this.accountSetupSelectAccountTypeActivityMembersInjector = AccountSetupSelectAccountTypeActivity_MembersInjector.create(k9SetupActivityMembersInjector, provideTrackerHelperProvider);
    this.messagingControllerMembersInjector = MessagingController_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    // RestMessagingController has its own injector with a no-op supertype and does not pass
    // through the MessagingController injector.
    this.restMessagingControllerMembersInjector = RestMessagingController_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    // The interstitial loading fragment receives the Context as well as the Tracker.
    this.interstitialLoadingFragmentMembersInjector = InterstitialLoadingFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider, provideApplicationContextProvider);
    this.attachmentListFragmentMembersInjector = AttachmentListFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.attachmentListAdapterMembersInjector = AttachmentListAdapter_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.accountSettingsFragmentMembersInjector = AccountSettingsFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.folderManagementActivityMembersInjector = FolderManagementActivity_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.notificationIntentHandlingServiceMembersInjector = NotificationIntentHandlingService_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.pinPreferenceFragmentMembersInjector = PinPreferenceFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.restMigrationServiceMembersInjector = RestMigrationService_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    // These four classes are created with no supertype injector argument, so an inject call sets
    // only the Tracker on them.
    this.userActionServiceHelperMembersInjector = UserActionServiceHelper_MembersInjector.create(provideTrackerHelperProvider);
    this.activityLifecycleTrackerMembersInjector = ActivityLifecycleTracker_MembersInjector.create(provideTrackerHelperProvider);
    this.folderClickListenerMembersInjector = FolderClickListener_MembersInjector.create(provideTrackerHelperProvider);
    this.actionModeMenuActionsMembersInjector = ActionModeMenuActions_MembersInjector.create(provideTrackerHelperProvider);
    // The PGP dialog injectors are split across both initialize methods; the remaining two PGP
    // dialog and the two PGP setup injectors are created in initialize1.
    this.activatePGPOnMobileDialogFragmentMembersInjector = ActivatePGPOnMobileDialogFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.enterPasswordDialogFragmentMembersInjector = EnterPasswordDialogFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
  }
  
  /**
   * Continues initialize. It creates only injectors, no providers, and so depends on initialize
   * having assigned the tracker and context providers first.
   */
  private void initialize1(final Builder builder) {
    this.publicKeysImportDialogFragmentMembersInjector = PublicKeysImportDialogFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.publicKeyImportDialogFragmentMembersInjector = PublicKeyImportDialogFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.pGPEnterCodeFragmentMembersInjector = PGPEnterCodeFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.pGPSetupFinishedFragmentMembersInjector = PGPSetupFinishedFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    // UASHelper and TrackerSingleton take no supertype injector, just the Tracker.
    this.uASHelperMembersInjector = UASHelper_MembersInjector.create(provideTrackerHelperProvider);
    this.trackerSingletonMembersInjector = TrackerSingleton_MembersInjector.create(provideTrackerHelperProvider);
    // LoginFragment uses a no-op supertype, so only its tracker field is filled.
    this.loginFragmentMembersInjector = LoginFragment_MembersInjector.create(MembersInjectors.noOp(), provideTrackerHelperProvider);
    this.restUiControllerMembersInjector = RestUiController_MembersInjector.create(provideTrackerHelperProvider);
    // The only injector in this method that does not take the Tracker; the OAuth credential store
    // gets the cached Context.
    this.oAuthCredentialStoreMembersInjector = OAuthCredentialStore_MembersInjector.create(provideApplicationContextProvider);
  }

  /**
   * Fills the HTTP fields of an already constructed MailCommunicator. Calling it twice on one
   * object sets the same cached clients again, since all three providers are scoped.
   */
  @Override
  public void inject(MailCommunicator mailCommunicator) {
    mailCommunicatorMembersInjector.injectMembers(mailCommunicator);
  }

  /**
   * Sets the Context and the non-redirect client on the given authenticator.
   */
  @Override
  public void inject(TokenAuthenticator tokenAuthenticator) {
    tokenAuthenticatorMembersInjector.injectMembers(tokenAuthenticator);
  }

  /**
   * The UAS authenticator receives only the non-redirect client, not the Context.
   */
  @Override
  public void inject(UasAuthenticator uasAuthenticator) {
    uasAuthenticatorMembersInjector.injectMembers(uasAuthenticator);
  }

  /**
   * Accepts any CommandBase but sets only the base fields. A ForceUpdateCommand passed under the
   * static type CommandBase misses its controller, because Java picks the overload at compile time
   * from the declared type.
   */
  @Override
  public void inject(CommandBase command) {
    commandBaseMembersInjector.injectMembers(command);
  }

  /**
   * Runs the whole Void chain, so the CommandBase fields are set before the ForceUpdateController.
   */
  @Override
  public void inject(ForceUpdateCommand command) {
    forceUpdateCommandMembersInjector.injectMembers(command);
  }

  /**
   * Runs the sync chain first, then sets the Context.
   */
  @Override
  public void inject(UpdateNmaCommand command) {
    updateNmaCommandMembersInjector.injectMembers(command);
  }

  /**
   * The only place the Preferences field of a MailCommunicatorProvider is set; the instance cached
   * by provideMailCommunicatorProvider goes through it only if someone passes it here.
   */
  @Override
  public void inject(MailCommunicatorProvider mailCommunicatorProvider) {
    mailCommunicatorProviderMembersInjector.injectMembers(mailCommunicatorProvider);
  }

  /**
   * Sets the CommandBase fields through the InterstitialResult chain, then the DisplayMetrics.
   */
  @Override
  public void inject(CheckInterstitialCommand checkInterstitialCommand) {
    checkInterstitialCommandMembersInjector.injectMembers(checkInterstitialCommand);
  }

  /**
   * Sets only the shared MailCommunicatorProvider on the store.
   */
  @Override
  public void inject(RESTStore restStore) {
    rESTStoreMembersInjector.injectMembers(restStore);
  }

  /**
   * Sets the PCL database and the Tracker.
   */
  @Override
  public void inject(ProductCommunicationProvider communicationProvider) {
    productCommunicationProviderMembersInjector.injectMembers(communicationProvider);
  }

  /**
   * Sets the PCL database, Context, OkClient and message builder, all cached.
   */
  @Override
  public void inject(ProductCommunicationController communicationController) {
    productCommunicationControllerMembersInjector.injectMembers(communicationController);
  }

  /**
   * Sets the widget database and Context on the given object. Controllers returned by
   * provideAppWidgetControllerProvider are not run through this injector by this component.
   */
  @Override
  public void inject(AppWidgetController appWidgetProvider) {
    appWidgetControllerMembersInjector.injectMembers(appWidgetProvider);
  }

  /**
   * Sets the Tracker and the shared CommandFactory.
   */
  @Override
  public void inject(MailViewFragment mailViewFragment) {
    mailViewFragmentMembersInjector.injectMembers(mailViewFragment);
  }

  /**
   * Sets the CommandFactory and the Tracker.
   */
  @Override
  public void inject(MailComposeFragment mailComposeFragment) {
    mailComposeFragmentMembersInjector.injectMembers(mailComposeFragment);
  }

  /**
   * Runs the MailComposeFragment injector first, then the subclass's tracker field.
   */
  @Override
  public void inject(EncryptedMailComposeFragment encryptedMailComposeFragment) {
    encryptedMailComposeFragmentMembersInjector.injectMembers(encryptedMailComposeFragment);
  }

  /**
   * Sets only the CommandFactory.
   */
  @Override
  public void inject(FolderOperationTaskFragment folderOperationTaskFragment) {
    folderOperationTaskFragmentMembersInjector.injectMembers(folderOperationTaskFragment);
  }

  /**
   * No injector field exists for ServiceCommandFactory; a fresh no-op injector is used, so this
   * call sets nothing.
   */
  @Override
  public void inject(ServiceCommandFactory serviceCommandFactory) {
    MembersInjectors.<ServiceCommandFactory>noOp().injectMembers(serviceCommandFactory);
  }

  /**
   * Sets the cached full-size widget updater.
   */
  @Override
  public void inject(AppWidgetProvider appWidgetProvider) {
    appWidgetProviderMembersInjector.injectMembers(appWidgetProvider);
  }

  /**
   * Sets the cached compact widget updater, which is a different object from the full-size one.
   */
  @Override
  public void inject(CompactAppWidgetProvider appWidgetProvider) {
    compactAppWidgetProviderMembersInjector.injectMembers(appWidgetProvider);
  }

  /**
   * Sets only the Context.
   */
  @Override
  public void inject(AbstractRemoteViewFactory remoteViewFactory) {
    abstractRemoteViewFactoryMembersInjector.injectMembers(remoteViewFactory);
  }

  /**
   * Each call asks the uncached controller provider for a value, alongside the cached Context and
   * Tracker.
   */
  @Override
  public void inject(AbstractAppWidgetUpdater appWidgetUpdater) {
    abstractAppWidgetUpdaterMembersInjector.injectMembers(appWidgetUpdater);
  }

  /**
   * Sets only the Tracker; UserActionPerformer has no supertype injector.
   */
  @Override
  public void inject(UserActionPerformer userActionPerformer) {
    userActionPerformerMembersInjector.injectMembers(userActionPerformer);
  }

  /**
   * An activity passed here under the static type BaseActivity gets only the base tracker field,
   * not the fields its own overload would add.
   */
  @Override
  public void inject(BaseActivity baseActivity) {
    baseActivityMembersInjector.injectMembers(baseActivity);
  }

  /**
   * Runs the BaseActivity injector, then the MailViewActivity tracker field.
   */
  @Override
  public void inject(MailViewActivity mailViewActivity) {
    mailViewActivityMembersInjector.injectMembers(mailViewActivity);
  }

  /**
   * Same two-step pattern: base tracker first, then this activity's own.
   */
  @Override
  public void inject(MailComposeActivity mailComposeActivity) {
    mailComposeActivityMembersInjector.injectMembers(mailComposeActivity);
  }

  /**
   * Base tracker first, then the HostActivity field.
   */
  @Override
  public void inject(HostActivity hostActivity) {
    hostActivityMembersInjector.injectMembers(hostActivity);
  }

  /**
   * Base tracker first, then the LockScreenActivity field.
   */
  @Override
  public void inject(LockScreenActivity lockScreenActivity) {
    lockScreenActivityMembersInjector.injectMembers(lockScreenActivity);
  }

  /**
   * Base tracker first, then the BillingActivity field.
   */
  @Override
  public void inject(BillingActivity billingActivity) {
    billingActivityMembersInjector.injectMembers(billingActivity);
  }

  /**
   * Base tracker first, then the MessageSentActivity field.
   */
  @Override
  public void inject(MessageSentActivity messageSentActivity) {
    messageSentActivityMembersInjector.injectMembers(messageSentActivity);
  }

  /**
   * Base tracker first, then the configuration activity's own field.
   */
  @Override
  public void inject(AbstractAppWidgetConfigurationActivity abstractAppWidgetConfigurationActivity) {
    abstractAppWidgetConfigurationActivityMembersInjector.injectMembers(abstractAppWidgetConfigurationActivity);
  }

  /**
   * Base tracker first, then the PGP keys list activity's own field.
   */
  @Override
  public void inject(PGPKeysListActivity pgpKeysListActivity) {
    pGPKeysListActivityMembersInjector.injectMembers(pgpKeysListActivity);
  }

  /**
   * Sets only the Tracker; the supertype injector is a no-op.
   */
  @Override
  public void inject(MailListFragment mailListFragment) {
    mailListFragmentMembersInjector.injectMembers(mailListFragment);
  }

  /**
   * Sets only the Tracker on the drawer fragment.
   */
  @Override
  public void inject(NavigationDrawerFragment navigationDrawerFragment) {
    navigationDrawerFragmentMembersInjector.injectMembers(navigationDrawerFragment);
  }

  /**
   * Sets the K9Activity tracker field. Subclasses passed as K9Activity get only that field.
   */
  @Override
  public void inject(K9Activity k9Activity) {
    k9ActivityMembersInjector.injectMembers(k9Activity);
  }

  /**
   * Runs the K9Activity injector, then this activity's tracker field.
   */
  @Override
  public void inject(AccountSetupCheckSettingsActivity accountSetupCheckSettingsActivity) {
    accountSetupCheckSettingsActivityMembersInjector.injectMembers(accountSetupCheckSettingsActivity);
  }

  /**
   * Runs the K9Activity injector, then this class's tracker field.
   */
  @Override
  public void inject(AccountSetupNames accountSetupNames) {
    accountSetupNamesMembersInjector.injectMembers(accountSetupNames);
  }

  /**
   * Three steps: K9Activity fields, nothing for K9SetupActivity, then this activity's tracker
   * field.
   */
  @Override
  public void inject(AccountSetupSelectAccountTypeActivity accountSetupSelectAccountTypeActivity) {
    accountSetupSelectAccountTypeActivityMembersInjector.injectMembers(accountSetupSelectAccountTypeActivity);
  }

  /**
   * Sets only the Tracker on the controller.
   */
  @Override
  public void inject(MessagingController messagingController) {
    messagingControllerMembersInjector.injectMembers(messagingController);
  }

  /**
   * Uses the RestMessagingController injector, not the MessagingController one.
   */
  @Override
  public void inject(RestMessagingController messagingController) {
    restMessagingControllerMembersInjector.injectMembers(messagingController);
  }

  /**
   * Sets the Tracker and the Context.
   */
  @Override
  public void inject(InterstitialLoadingFragment interstitialLoadingFragment) {
    interstitialLoadingFragmentMembersInjector.injectMembers(interstitialLoadingFragment);
  }

  /**
   * Each of these list and settings injectors sets only the Tracker.
   */
  @Override
  public void inject(AttachmentListFragment attachmentListFragment) {
    attachmentListFragmentMembersInjector.injectMembers(attachmentListFragment);
  }

  @Override
  public void inject(AttachmentListAdapter attachmentListAdapter) {
    attachmentListAdapterMembersInjector.injectMembers(attachmentListAdapter);
  }

  @Override
  public void inject(AccountSettingsFragment accountSettingsFragment) {
    accountSettingsFragmentMembersInjector.injectMembers(accountSettingsFragment);
  }

  @Override
  public void inject(FolderManagementActivity folderManagementActivity) {
    folderManagementActivityMembersInjector.injectMembers(folderManagementActivity);
  }

  /**
   * Like the ServiceCommandFactory overload, this uses a fresh no-op injector and changes nothing
   * on the argument.
   */
  @Override
  public void inject(Interactions interactions) {
    MembersInjectors.<Interactions>noOp().injectMembers(interactions);
  }

  /**
   * Sets only the Tracker on the service.
   */
  @Override
  public void inject(NotificationIntentHandlingService notificationIntentHandlingService) {
    notificationIntentHandlingServiceMembersInjector.injectMembers(notificationIntentHandlingService);
  }

  @Override
  public void inject(PinPreferenceFragment pinPreferenceFragment) {
    pinPreferenceFragmentMembersInjector.injectMembers(pinPreferenceFragment);
  }

  /**
   * Sets only the Tracker on the migration service.
   */
  @Override
  public void inject(RestMigrationService restMigrationService) {
    restMigrationServiceMembersInjector.injectMembers(restMigrationService);
  }

  @Override
  public void inject(UserActionServiceHelper userActionServiceHelper) {
    userActionServiceHelperMembersInjector.injectMembers(userActionServiceHelper);
  }

  /**
   * Sets only the Tracker; the tracked lifecycle events go through this shared instance.
   */
  @Override
  public void inject(ActivityLifecycleTracker activityLifecycleTracker) {
    activityLifecycleTrackerMembersInjector.injectMembers(activityLifecycleTracker);
  }

  @Override
  public void inject(FolderClickListener folderClickListener) {
    folderClickListenerMembersInjector.injectMembers(folderClickListener);
  }

  @Override
  public void inject(ActionModeMenuActions actionModeMenuActions) {
    actionModeMenuActionsMembersInjector.injectMembers(actionModeMenuActions);
  }

  /**
   * Each PGP dialog and setup fragment overload sets only the Tracker.
   */
  @Override
  public void inject(ActivatePGPOnMobileDialogFragment activatePGPOnMobileDialogFragment) {
    activatePGPOnMobileDialogFragmentMembersInjector.injectMembers(activatePGPOnMobileDialogFragment);
  }

  @Override
  public void inject(EnterPasswordDialogFragment enterPasswordDialogFragment) {
    enterPasswordDialogFragmentMembersInjector.injectMembers(enterPasswordDialogFragment);
  }

  @Override
  public void inject(PublicKeysImportDialogFragment publicKeysImportDialogFragment) {
    publicKeysImportDialogFragmentMembersInjector.injectMembers(publicKeysImportDialogFragment);
  }

  @Override
  public void inject(PublicKeyImportDialogFragment publicKeyImportDialogFragment) {
    publicKeyImportDialogFragmentMembersInjector.injectMembers(publicKeyImportDialogFragment);
  }

  @Override
  public void inject(PGPEnterCodeFragment pgpEnterCodeFragment) {
    pGPEnterCodeFragmentMembersInjector.injectMembers(pgpEnterCodeFragment);
  }

  @Override
  public void inject(PGPSetupFinishedFragment pgpSetupFinishedFragment) {
    pGPSetupFinishedFragmentMembersInjector.injectMembers(pgpSetupFinishedFragment);
  }

  /**
   * A third overload backed by a fresh no-op injector; nothing is set on the helper.
   */
  @Override
  public void inject(MailboxRefreshHelper mailboxRefreshHelper) {
    MembersInjectors.<MailboxRefreshHelper>noOp().injectMembers(mailboxRefreshHelper);
  }

  /**
   * Sets only the Tracker.
   */
  @Override
  public void inject(UASHelper uasHelper) {
    uASHelperMembersInjector.injectMembers(uasHelper);
  }

  /**
   * Sets only the Tracker, the same object getTracker returns.
   */
  @Override
  public void inject(TrackerSingleton trackerSingleton) {
    trackerSingletonMembersInjector.injectMembers(trackerSingleton);
  }

  /**
   * Sets only the Tracker on the login fragment.
   */
  @Override
  public void inject(LoginFragment loginFragment) {
    loginFragmentMembersInjector.injectMembers(loginFragment);
  }

  /**
   * Sets only the Tracker.
   */
  @Override
  public void inject(RestUiController restUiController) {
    restUiControllerMembersInjector.injectMembers(restUiController);
  }

  /**
   * Sets only the Context on the credential store.
   */
  @Override
  public void inject(OAuthCredentialStore oAuthCredentialStore) {
    oAuthCredentialStoreMembersInjector.injectMembers(oAuthCredentialStore);
  }

  /**
   * Returns the cached Tracker, the same object injected into every class whose injector takes
   * provideTrackerHelperProvider. If no injection has asked for it yet, this first call creates it
   * through TrackerModule.
   */
  @Override
  public Tracker getTracker() {
    return provideTrackerHelperProvider.get();
  }

  /**
   * Collects the five module instances the component reads in initialize; the component keeps no
   * reference to the Builder afterwards.
   */
  public static final class Builder {
    /**
     * Required; build throws if it is still null.
     */
    private ApplicationModule applicationModule;
    /**
     * Optional like the three fields below; build creates a default instance for each one still
     * null.
     */
    private NetworkModule networkModule;
    private PCLModule pCLModule;
    private AppWidgetModule appWidgetModule;
    private TrackerModule trackerModule;
    
    private Builder() {  
    }
    
    /**
     * Calling build twice on one Builder yields two components that share the same module objects
     * but have separate scoped providers, so for example each component creates its own Tracker.
     */
    public LiveApplicationComponent build() {  
      // Only ApplicationModule has no default; a builder without it fails here before any provider
      // is created.
      if (applicationModule == null) {
        throw new IllegalStateException("applicationModule must be set");
      }
      // The defaults are stored back into the builder, so a second build reuses these same default
      // module objects.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (pCLModule == null) {
        this.pCLModule = new PCLModule();
      }
      if (appWidgetModule == null) {
        this.appWidgetModule = new AppWidgetModule();
      }
      if (trackerModule == null) {
        this.trackerModule = new TrackerModule();
      }
      return new DaggerLiveApplicationComponent(this);
    }
    
    /**
     * Setters reject null at once with a NullPointerException naming the module. An optional
     * module is left unset by not calling its setter, and a repeated call replaces the earlier
     * module; each setter returns this for chaining.
     */
    public Builder applicationModule(ApplicationModule applicationModule) {
      if (applicationModule == null) {
        throw new NullPointerException("applicationModule");
      }
      this.applicationModule = applicationModule;
      return this;
    }
    
    /**
     * Replaces the default NetworkModule that build would otherwise create.
     */
    public Builder networkModule(NetworkModule networkModule) {
      if (networkModule == null) {
        throw new NullPointerException("networkModule");
      }
      this.networkModule = networkModule;
      return this;
    }
    
    /**
     * Replaces the default PCLModule.
     */
    public Builder pCLModule(PCLModule pCLModule) {
      if (pCLModule == null) {
        throw new NullPointerException("pCLModule");
      }
      this.pCLModule = pCLModule;
      return this;
    }
    
    /**
     * Replaces the default AppWidgetModule.
     */
    public Builder appWidgetModule(AppWidgetModule appWidgetModule) {
      if (appWidgetModule == null) {
        throw new NullPointerException("appWidgetModule");
      }
      this.appWidgetModule = appWidgetModule;
      return this;
    }
    
    /**
     * Replaces the default TrackerModule, which supplies the shared Tracker.
     */
    public Builder trackerModule(TrackerModule trackerModule) {
      if (trackerModule == null) {
        throw new NullPointerException("trackerModule");
      }
      this.trackerModule = trackerModule;
      return this;
    }
  }
}
