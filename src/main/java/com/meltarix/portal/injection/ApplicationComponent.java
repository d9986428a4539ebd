/*
 * Declares the application's injection entry points: getTracker returns a Tracker, and each inject
 * overload receives an already created object of one listed type. ComponentProvider.init obtains
 * the live implementation from LiveApplicationComponent.Creator, and
 * ComponentProvider.setApplicationComponent can swap in another, so any non-abstract class
 * implementing this interface must provide every method declared here. Every entry point besides
 * getTracker is named inject and returns nothing, so the argument's declared type alone decides
 * which one runs.
 */
package com.meltarix.portal.injection;

import com.melletix.k9.activity.K9Activity;
import com.melletix.k9.activity.setup.AccountSetupCheckSettingsActivity;
import com.melletix.k9.activity.setup.AccountSetupNames;
import com.melletix.k9.activity.setup.AccountSetupSelectAccountTypeActivity;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.RestMessagingController;
import com.meltarix.portal.adapter.RestUiController;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.ads.interstitial.InterstitialLoadingFragment;
import com.meltarix.portal.authenticator.oauth2client.OAuthCredentialStore;
import com.meltarix.portal.commands.CommandBase;
import com.meltarix.portal.commands.ads.CheckInterstitialCommand;
import com.meltarix.portal.commands.ads.UpdateNmaCommand;
import com.meltarix.portal.commands.forceupdate.ForceUpdateCommand;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.helper.MailboxRefreshHelper;
import com.meltarix.portal.helper.UASHelper;
import com.meltarix.portal.k9ui.activity.BillingActivity;
import com.meltarix.portal.k9ui.activity.FolderManagementActivity;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;
import com.meltarix.portal.k9ui.activity.MailComposeActivity;
import com.meltarix.portal.k9ui.activity.MessageSentActivity;
import com.meltarix.portal.k9ui.activity.NotificationIntentHandlingService;
import com.meltarix.portal.k9ui.fragment.AccountSettingsFragment;
import com.meltarix.portal.k9ui.fragment.FolderOperationTaskFragment;
import com.meltarix.portal.k9ui.fragment.LoginFragment;
import com.meltarix.portal.k9ui.fragment.compose.EncryptedMailComposeFragment;
import com.meltarix.portal.k9ui.fragment.compose.MailComposeFragment;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.restmigration.RestMigrationService;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.MailCommunicatorProvider;
import com.meltarix.portal.network.auth.TokenAuthenticator;
import com.meltarix.portal.network.auth.UasAuthenticator;
import com.meltarix.portal.pcl.controller.ProductCommunicationController;
import com.meltarix.portal.pcl.controller.ProductCommunicationProvider;
import com.meltarix.portal.preferences.PinPreferenceFragment;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.service.UserActionServiceHelper;
import com.meltarix.portal.tracking.ActivityLifecycleTracker;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSingleton;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.MailViewActivity;
import com.meltarix.portal.ui.NavigationDrawerFragment;
import com.meltarix.portal.ui.appwidget.AbstractAppWidgetUpdater;
import com.meltarix.portal.ui.appwidget.AbstractRemoteViewFactory;
import com.meltarix.portal.ui.appwidget.AppWidgetProvider;
import com.meltarix.portal.ui.appwidget.CompactAppWidgetProvider;
import com.meltarix.portal.ui.appwidget.config.AbstractAppWidgetConfigurationActivity;
import com.meltarix.portal.ui.appwidget.config.data.AppWidgetController;
import com.meltarix.portal.ui.attachment.AttachmentListAdapter;
import com.meltarix.portal.ui.attachment.AttachmentListFragment;
import com.meltarix.portal.ui.folder.FolderClickListener;
import com.meltarix.portal.ui.mail.ActionModeMenuActions;
import com.meltarix.portal.ui.mail.MailListFragment;
import com.meltarix.portal.ui.mailview.MailViewFragment;
import com.meltarix.portal.ui.pgp.ActivatePGPOnMobileDialogFragment;
import com.meltarix.portal.ui.pgp.EnterPasswordDialogFragment;
import com.meltarix.portal.ui.pgp.PublicKeyImportDialogFragment;
import com.meltarix.portal.ui.pgp.keychain.PGPKeysListActivity;
import com.meltarix.portal.ui.pgp.publicdirectory.PublicKeysImportDialogFragment;
import com.meltarix.portal.ui.pgp.setup.PGPEnterCodeFragment;
import com.meltarix.portal.ui.pgp.setup.PGPSetupFinishedFragment;

/**
 * Injection entry points of the application.
 */
public interface ApplicationComponent {

    /**
     * The only method that hands back an object; callers needing just the Tracker can read it here
     * without passing anything to inject.
     */
    Tracker getTracker();

    /**
     * Java picks among the inject overloads at compile time from the argument's declared type. An
     * object held in a variable of a listed supertype therefore reaches that supertype's overload,
     * not the one for its runtime class.
     */
    void inject(K9Activity k9Activity);
    void inject(AccountSetupCheckSettingsActivity accountSetupCheckSettingsActivity);
    void inject(AccountSetupNames accountSetupNames);
    void inject(AccountSetupSelectAccountTypeActivity accountSetupSelectAccountTypeActivity);
    /**
     * MessagingController and RestMessagingController have separate overloads; which one runs
     * follows from how the argument is declared at the call site, not from the object itself.
     */
    void inject(MessagingController messagingController);
    void inject(RestMessagingController restMessagingController);
    void inject(RestUiController restUiController);
    void inject(UserActionPerformer userActionPerformer);

    void inject(InterstitialLoadingFragment interstitialLoadingFragment);

    void inject(OAuthCredentialStore oAuthCredentialStore);
    /**
     * A command object referenced through a CommandBase variable always lands on this overload,
     * whatever its runtime class, even though three command types below have their own entries.
     */
    void inject(CommandBase commandBase);
    void inject(CheckInterstitialCommand checkInterstitialCommand);
    void inject(UpdateNmaCommand updateNmaCommand);
    void inject(ForceUpdateCommand forceUpdateCommand);
    void inject(Interactions interactions);
    void inject(MailboxRefreshHelper mailboxRefreshHelper);
    void inject(UASHelper uasHelper);
    void inject(BillingActivity billingActivity);
    void inject(FolderManagementActivity folderManagementActivity);
    void inject(LockScreenActivity lockScreenActivity);
    void inject(MailComposeActivity mailComposeActivity);
    void inject(MessageSentActivity messageSentActivity);
    void inject(NotificationIntentHandlingService notificationIntentHandlingService);
    void inject(AccountSettingsFragment accountSettingsFragment);
    void inject(FolderOperationTaskFragment folderOperationTaskFragment);
    void inject(LoginFragment loginFragment);
    void inject(EncryptedMailComposeFragment encryptedMailComposeFragment);
    void inject(MailComposeFragment mailComposeFragment);
    /**
     * RESTStore and RestMigrationService get their own entries; a subclass of either without its
     * own overload binds to these.
     */
    void inject(RESTStore restStore);
    void inject(RestMigrationService restMigrationService);

    void inject(MailCommunicator mailCommunicator);
    void inject(MailCommunicatorProvider mailCommunicatorProvider);
    void inject(TokenAuthenticator tokenAuthenticator);
    void inject(UasAuthenticator uasAuthenticator);
    void inject(ProductCommunicationController productCommunicationController);

    void inject(ProductCommunicationProvider productCommunicationProvider);

    void inject(PinPreferenceFragment pinPreferenceFragment);
    void inject(ServiceCommandFactory serviceCommandFactory);
    void inject(UserActionServiceHelper userActionServiceHelper);

    /**
     * ActivityLifecycleTracker and TrackerSingleton are themselves injection targets, separate
     * from the Tracker that getTracker returns.
     */
    void inject(ActivityLifecycleTracker activityLifecycleTracker);
    void inject(TrackerSingleton trackerSingleton);

    /**
     * BaseActivity, HostActivity and MailViewActivity each have an overload. An activity passed
     * through a BaseActivity reference is handled by the BaseActivity overload, even if a more
     * specific overload exists for its runtime class.
     */
    void inject(BaseActivity baseActivity);
    void inject(HostActivity hostActivity);
    void inject(MailViewActivity mailViewActivity);
    void inject(NavigationDrawerFragment navigationDrawerFragment);

    /**
     * These abstract widget types catch any subclass that lacks its own overload.
     * AppWidgetProvider and CompactAppWidgetProvider have dedicated overloads, which win only when
     * the argument is declared as those types or their subtypes.
     */
    void inject(AbstractAppWidgetUpdater abstractAppWidgetUpdater);
    void inject(AbstractRemoteViewFactory abstractRemoteViewFactory);
    void inject(AppWidgetProvider appWidgetProvider);
    void inject(CompactAppWidgetProvider compactAppWidgetProvider);
    void inject(AbstractAppWidgetConfigurationActivity abstractAppWidgetConfigurationActivity);

    void inject(AppWidgetController appWidgetController);

    /**
     * Attachment, folder and mail list types each take a separate overload. A class replacing one
     * of them needs a matching entry here, or its inject calls stop compiling unless a supertype
     * overload matches.
     */
    void inject(AttachmentListAdapter attachmentListAdapter);
    void inject(AttachmentListFragment attachmentListFragment);
    void inject(FolderClickListener folderClickListener);
    void inject(ActionModeMenuActions actionModeMenuActions);
    void inject(MailListFragment mailListFragment);
    void inject(MailViewFragment mailViewFragment);

    /**
     * No overload takes a general fragment or activity type, so a new PGP screen has to be listed
     * by its own type or by a listed supertype.
     */
    void inject(ActivatePGPOnMobileDialogFragment activatePGPOnMobileDialogFragment);

    void inject(EnterPasswordDialogFragment enterPasswordDialogFragment);

    void inject(PublicKeyImportDialogFragment publicKeyImportDialogFragment);

    void inject(PGPKeysListActivity pgpKeysListActivity);

    void inject(PublicKeysImportDialogFragment publicKeysImportDialogFragment);

    void inject(PGPEnterCodeFragment pgpEnterCodeFragment);

    /**
     * Deleting an overload does not always break compilation: calls then resolve to an overload
     * for a supertype if one exists, silently changing which implementation method runs.
     */
    void inject(PGPSetupFinishedFragment pgpSetupFinishedFragment);
}
