/*
 * Base activity that sets up shared behaviour for the app's screens: billing inventory sync,
 * screenshot blocking, lock-screen timeout handling, tracking and app-wide event dialogs. onCreate
 * injects the tracker and starts billing setup; the setup callback may query the store, and the
 * query callback reconciles the locally saved product list. Between onResume and onPause the
 * activity is registered on the default EventBus, so its subscriber methods show force-logout,
 * check-settings, sync-confirm and quota dialogs only while it is in the foreground.
 * Account-dependent paths use getAccount, which returns null here, so they act only when it is
 * overridden.
 */
package com.melletix.k9.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.setup.SendToSettingsDialogFragment;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.ads.AdFragment;
import com.meltarix.portal.android.lib.ads.network.Network;
import com.meltarix.portal.android.lib.event.CheckSettingsEvent;
import com.meltarix.portal.android.lib.event.ForceLogoutEvent;
import com.meltarix.portal.android.lib.event.UASJumpEvent;
import com.meltarix.portal.android.lib.feature.Feature;
import com.meltarix.portal.android.lib.feature.FeatureFlags;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.event.DraftsAreOverLimitEvent;
import com.meltarix.portal.event.NoSpaceLeftEvent;
import com.meltarix.portal.event.RequestSyncConfirmEvent;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.UASHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.activity.BillingActivity;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;
import com.meltarix.portal.k9ui.billing.BillingData;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.k9ui.fragment.AccountLockedDialogFragment;
import com.meltarix.portal.k9ui.fragment.DraftSyncConfirmDialogFragment;
import com.meltarix.portal.k9ui.fragment.DraftsAreOverQuotaDialogFragment;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.PaymailManager;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;

import de.infonline.lib.IOLSession;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Random;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class K9Activity extends AppCompatActivity implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener, AdFragment.AdFragmentCallback {
    /**
     * 60 * 1000 milliseconds, i.e. one minute, used by sleep() before the background paymail state
     * request.
     */
    private static final int NO_BANNER_TIMEOUT_FOR_UPSELLING = 60 * 1000;
    private Toolbar toolbar;
    @Inject
    Tracker trackerHelper;

    /**
     * Kept in addition to the fragment tag check so a second wrong-password dialog is not created
     * while one is pending; resetWrongPasswordDialogInstance clears it.
     */
    protected DialogFragment wrongPasswordDialogFragment;

    /**
     * Stays false until onIabSetupFinished reports success, and is forced false when startSetup
     * throws.
     */
    private boolean isBillingSupported;

    private IabHelper billingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to happen before onResume, which uses trackerHelper.
        ComponentProvider.getApplicationComponent().inject(this);

        if (!MailApplication.isScreenshotsEnabled()) {
            // FLAG_SECURE blocks screenshots and screen capture of this window unless screenshots
            // are enabled in the application.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        billingHelper = new IabHelper(this, BillingData.getBillingKey());
        billingHelper.enableDebugLogging(false);
        try {
            // This activity is the setup listener, so on success onIabSetupFinished continues the
            // billing flow.
            billingHelper.startSetup(this);
        } catch (IllegalStateException e) {
            Timber.e(e, "Failed to initialize billing helper");
            isBillingSupported = false;
        }
    }

    public void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final boolean handled;
        // The menu key only toggles the overflow menu once setupToolbar has stored a toolbar;
        // otherwise default key handling applies.
        if (keyCode != KeyEvent.KEYCODE_MENU || this.toolbar == null) {
            handled = super.onKeyUp(keyCode, event);
        } else {
            if (this.toolbar.isOverflowMenuShowing()) {
                this.toolbar.hideOverflowMenu();
            } else {
                this.toolbar.showOverflowMenu();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        isBillingSupported = result.isSuccess();
        final BillingUserInventory inventory = new BillingUserInventory(this);
        // The store is queried only when billing works and the local inventory reports that it
        // needs an update, avoiding a query on every screen creation.
        if (!isBillingSupported || !inventory.needsUpdate()) {
            Timber.d("Skipped billing inventory update");
            return;
        }

        billingHelper.queryInventoryAsync(this);
    }

    public boolean isBillingSupported() {
        return isBillingSupported;
    }

    public IabHelper getBillingHelper() {
        return billingHelper;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isFailure()) {
            Timber.w("Querying purchase inventory failed");
            return;
        }

        final BillingUserInventory localInventory = new BillingUserInventory(this);
        // Each known product is reconciled: it is kept only if a purchase matches its SKU pattern
        // and its developer payload verifies, otherwise it is removed, so purchases no longer
        // reported are dropped locally.
        for (BillingProduct product : BillingProduct.values()) {
            final String regularExpression = product.getSkuRegularExpression();

            if (inventory.hasMatchingPurchase(regularExpression)
                    && BillingData.verifyDeveloperPayload(inventory.getMatchingPurchase(regularExpression))) {
                localInventory.addProduct(product);
            } else {
                localInventory.removeProduct(product);
            }
        }
        Timber.d("Updated local billing inventory");
        // The update time is recorded only after every product has been processed; a failed query
        // returns earlier and leaves the old time.
        localInventory.setUpdatedNow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (MailApplication.app.useAGOFTracking()) {
            IOLSession.onActivityStart();
        }
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up/home simply closes this screen when other activities lie below it in the
                // task; at the task root the default handling runs.
                if (!isTaskRoot()) {
                    finish();
                    handled = true;
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here delivers any pending sticky events to the subscribers below; the
        // matching unregister is in onPause.
        EventBus.getDefault().register(this);
        // && binds tighter than ||, so the check runs when the account has REST infrastructure but
        // is not using the REST store, or whenever the recheck marker is set, regardless of
        // account.
        if (getAccount() != null && getAccount().hasRestInfrastructure() && !getAccount().isUsingRestStore() || ConfigHandler.getRecheckPayMailStateMarker(this)) {
            checkPaymailStatus();
        }
        // trigger the index pixel request (if necessary)
        trackerHelper.callIndexPixel(this);
        // check if device is locked
        checkIslocked();
        // disable session timeout for this activity
        LockScreenActivity.disableTimeout(this);
    }

    protected void checkPaymailStatus() {
        // Runs PayMailCheckTask on a background thread, since it sleeps and makes network
        // requests.
        new PayMailCheckTask().execute();
    }

    /**
     * Blocks the calling thread for one minute; it is called only from doInBackground, never on
     * the main thread.
     */
    private void sleep() {
        try {
            Thread.sleep(NO_BANNER_TIMEOUT_FOR_UPSELLING);
        } catch (InterruptedException e) {
            Timber.i(e, "Sleep was interrupted");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events posted while paused are not delivered here; sticky ones stay queued until the
        // next onResume.
        EventBus.getDefault().unregister(this);
        // enable session timeout for this activity
        LockScreenActivity.enableTimeout(this);

        // The ad is hidden when the screen leaves the foreground.
        final AdFragment adFragment = (AdFragment) getSupportFragmentManager().findFragmentById(R.id.ad_fragment);
        if (adFragment != null) {
            adFragment.hideAd();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MailApplication.app.useAGOFTracking()) {
            IOLSession.onActivityStop();
        }
    }

    /**
     * @return Returns the current account or null if none.
     */
    public Account getAccount() {
        // Returns null in this base class, which makes the account-based checks, the UAS jump and
        // the paymail task do nothing.
        return null;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UASJumpEvent event) {
        // The sticky event is removed before any early return, so it is handled once even when the
        // feature is off or no account is available.
        EventBus.getDefault().removeStickyEvent(event);
        if (!FeatureFlags.hasFeature(Feature.UAS_JUMP)) {
            return;
        }
        Timber.d("Received UAS JUMP event");
        Account account = getAccount();
        if (account == null) {
            Timber.d("No account for UAS jump assigned to activity");
            return;
        }
        // The jump target's host is used as the service id and its query string is passed on as
        // the jump parameters.
        String serviceId = event.getJumpUri().getHost();
        String clickUri = event.getClickTrackUri().toString();
        UASHelper.makeUasJump(this, clickUri, account, event.getJumpUri().getQuery(), serviceId);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            // Disposing and clearing the field prevents a second dispose and stops later code from
            // using a released helper.
            billingHelper.dispose();
            billingHelper = null;
        }
        // Removes pending croutons so none are shown for a destroyed activity.
        doCroutonCleanup();
    }

    protected void doCroutonCleanup() {
        // clear all croutons of this activity
        Crouton.clearCroutonsForActivity(this);
        Crouton.cancelAllCroutons();
    }

    protected void checkIslocked() {
        LockScreenActivity.checkIslocked(this);
    }

    /**
     * @return The tracker source name of this activity.
     */
    public String getTrackerSource() {
        return "unknown";
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ForceLogoutEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        // The failure is tracked before the account lookup, so every force-logout event is counted
        // even if no dialog appears.
        trackLoginFail(event.getErrorCode());
        Timber.w("ForceLogout called for reason: " + event.getErrorCode());
        String trackerDesc = "thisIs=ForceLogOutEvent&";

        final String accountUuid = event.getUserName();
        // The event's user name is used as the lookup key; a null or empty value only logs a
        // warning, and the generic description is still tracked.
        if (!TextUtils.isEmpty(accountUuid)) {
            Account account = Preferences.getPreferences(this)
                    .getAccountByName(accountUuid, getAccount());
            if (account != null) {
                // 21: account is locked
                if (event.getErrorCode() == 21) {
                    final String dialogTag = "AccountLockedDialog";
                    // The fragment tag check keeps repeated lock events from stacking dialogs.
                    if (getSupportFragmentManager().findFragmentByTag(dialogTag) == null) {
                        final DialogFragment dialogFragment = AccountLockedDialogFragment.newInstance(AccountHelper.getBrand(account));
                        dialogFragment.show(getSupportFragmentManager(), dialogTag);
                    }
                } else {
                    final String dialogTag = "WrongPasswordDialogFragment";
                    // Either an existing tagged fragment or a non-null wrongPasswordDialogFragment
                    // suppresses a new dialog.
                    if (getSupportFragmentManager().findFragmentByTag(dialogTag) == null && wrongPasswordDialogFragment == null) {
                        wrongPasswordDialogFragment = SendToSettingsDialogFragment
                                .newWrongPasswordInstance(account);
                        wrongPasswordDialogFragment.show(getSupportFragmentManager(),
                                dialogTag);
                    }
                }
                // This replaces the description built so far with a full one that also records the
                // REST flag and network type.
                trackerDesc = getShowDialogTrackingDescription(account);
            } else if (account == null) {
                trackerDesc += "account=null_notShowingNothing&";
            }
        } else {
            Timber.w("Trying to display an force logout error message without supplying an account.");
        }

        trackForceLogoutEvent(trackerDesc);
    }

    private String getShowDialogTrackingDescription(Account account) {
        // For a REST-store account on Wi-Fi the result is
        // "thisIs=ForceLogOutEvent&account=NOTnull_showingDialog&isRestAccount=true&activeNetworkConnection=WIFI&".
        String rv = "thisIs=ForceLogOutEvent&";
        rv += "account=NOTnull_showingDialog&";
        rv += "isRestAccount=" + account.isUsingRestStore() + "&";
        // Wi-Fi is checked first, then 3G, then any other active network, and offline is reported
        // only when none is active.
        if (NetworkUtils.hasWifiConnection(getApplicationContext())) {
            rv += "activeNetworkConnection=WIFI&";
        } else if (NetworkUtils.has3GNetworkConnection(getApplicationContext())) {
            rv += "activeNetworkConnection=3G&";
        } else if (NetworkUtils.hasActiveNetworkConnection(getApplicationContext())) {
            rv += "activeNetworkConnection=otherType&";
        } else {
            rv += "activeNetworkConnection=offline&";
        }
        return rv;
    }

    void trackLoginFail(int loginFailCode) {
        // Codes 20 and 21 get their own tracker sections; every other code is tracked as an
        // unknown login failure.
        switch (loginFailCode) {
            case 20:
                trackerHelper.callTracker(TrackerSection.LOGIN_FAIL_AUTHENTIFICATION_20);
                break;
            case 21:
                trackerHelper.callTracker(TrackerSection.LOGIN_FAIL_USER_LOCKED_21);
                break;
            default:
                trackerHelper.callTracker(TrackerSection.LOGIN_FAIL_UNKNOWN);
                break;
        }
    }

    public void resetWrongPasswordDialogInstance() {
        // Clearing the field lets the next force-logout event show a new wrong-password dialog.
        wrongPasswordDialogFragment = null;
    }

    protected void trackForceLogoutEvent(String trackerDesc) {
        trackerHelper.callEnhancedTracker(null, TrackerSection.LOGIN_FAILED_DIALOG, trackerDesc);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CheckSettingsEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        Timber.w("CheckSettings called....");

        final String accountUuid = event.getUserName();
        // Only null is rejected here; an empty user name still goes to the account lookup.
        if (accountUuid != null) {
            Account account = Preferences.getPreferences(this)
                    .getAccountByName(accountUuid, getAccount());
            if (account != null) {
                final String dialogTag = "CheckSettingsDialogFragment";
                if (getSupportFragmentManager().findFragmentByTag(dialogTag) == null) {
                    SendToSettingsDialogFragment.newCheckSettingsInstance(account).show(
                            getSupportFragmentManager(), dialogTag);
                }
            }
        } else {
            Timber.w("Trying to display an check settings error message without supplying an account.");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoSpaceLeftEvent event) {
        showSomeNoStorageLeftNotification();
    }

    protected Activity getThisActivity() {
        return this;
    }

    protected void showSomeNoStorageLeftNotification() {
        Crouton.showText(this, R.string.yourDeviceHasNoStorageLeft, Style.ALERT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RequestSyncConfirmEvent event) {
        final String dialogTag = "dialog_confirm_sync";
        // The tag check keeps several confirm dialogs from stacking; adding the transaction to the
        // back stack lets Back dismiss the dialog by popping it.
        if (getSupportFragmentManager().findFragmentByTag(dialogTag) == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack(null);
            DraftSyncConfirmDialogFragment.newInstance(event).show(ft, dialogTag);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DraftsAreOverLimitEvent event) {
        final String dialogTag = "dialog_drafts_are_over_quota";
        if (getSupportFragmentManager().findFragmentByTag(dialogTag) == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack(null);
            DraftsAreOverQuotaDialogFragment.newInstance().show(ft, dialogTag);
        }
    }

    /**
     * Tracks that an advertisement has been shown.
     */
    @Override
    public void onAdDisplayed(final Network network) {
        // The source label comes from getTrackerSource, which is "unknown" unless overridden.
        trackerHelper.callTracker(TrackerSection.ADVERTISEMENT_SHOWN, "Source=" + getTrackerSource());
    }

    /**
     * The click events of the remove advertisement button of the provided advertisement network.
     *
     * @param productId The product id of the inapp removal of advertisements.
     */
    @Override
    public void onAdsRemoveClicked(String productId) {
        // The click is tracked before the feature check, so it is counted even when in-app
        // purchases are disabled.
        trackerHelper.callEnhancedTracker(null, TrackerSection.ADVERTISEMENT_REMOVE, "Source=" + getTrackerSource());

        if (!FeatureFlags.hasFeature(Feature.INAPP_PURCHASES)) {
            return;
        }

        final Random random = new Random();
        final Account account = getInappPurchaseAccount();

        // Upselling is chosen when nextFloat() is below the configured probability: with a
        // probability of 0.3, a draw of 0.2 gives upselling and a draw of 0.5 gives the in-app
        // purchase. Since nextFloat() lies in [0, 1), a probability of 1 or more always upsells
        // for an eligible account, and 0 or less never does.
        if (account != null && !(ConfigHandler.getClubUpsellingProbability() <= random.nextFloat()) && !account.isGMXCom()) {
            trackerHelper.callEnhancedTracker(null, TrackerSection.BILLING_TO_CLUPUPSELLING, "Source=" + getTrackerSource());
            PaymailManager.setPaymailStatus(account.getUuid(), RESTStore.AdvertisementShown.NOBANNER);
            // Setting the marker makes the next onResume run checkPaymailStatus, so the new state
            // is fetched after the user returns from the upselling page.
            ConfigHandler.setRecheckPayMailStateMarker(this, true);
            UASHelper.makeUasJump(this, null, account, getString(R.string.no_ads_upselling_link), getString(R.string.no_ads_upselling_service_id));
        } else {
            trackerHelper.callEnhancedTracker(null, TrackerSection.BILLING_TO_IAP, "Source=" + getTrackerSource());
            final Uri uri = Uri.parse("purchase://" + productId);
            final Intent purchaseIntent = new Intent(this, BillingActivity.class);
            purchaseIntent.setData(uri);
            startActivity(purchaseIntent);
        }
    }

    /**
     * @return The account for which the in-app purchases shall be made:
     * the current account if it is a WEB.DE account, otherwise the first WEB.DE REST account,
     * or null if none is found.
     */
    public Account getInappPurchaseAccount() {
        Account account = getAccount();

        // The current account is used only if it passes isWEBDE; otherwise the first account that
        // uses the REST store and passes isWEBDE is taken, in getAllAccounts order.
        if (account == null || !account.isWEBDE()) {
            account = null;
            for (Account acc : getAllAccounts()) {
                if (acc.isUsingRestStore() && acc.isWEBDE()) {
                    account = acc;
                    break;
                }
            }
        }

        return account;
    }

    protected Account[] getAllAccounts() {
        return Preferences.getPreferences(this).getAccounts();
    }

    /**
     * Background refresh of the paymail state, started from onResume when checkPaymailStatus
     * conditions hold.
     */
    private class PayMailCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Timber.i("PAYMAILCHECK: Start refresh of paymail state after user clicked club upselling");
            // Runs on the main thread before the background work, clearing the marker so the
            // marker alone does not start another check on the next resume.
            ConfigHandler.setRecheckPayMailStateMarker(K9Activity.this, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Account account = getAccount();
            if (account != null) {
                try {
                    // A REST store account waits one minute and then requests the paymail state,
                    // which is only logged here; other accounts with REST infrastructure that fail
                    // isEue get a new REST store and a login instead.
                    if (account.getRemoteStore() instanceof RESTStore) {
                        // wait before requesting the paymail state from the server
                        sleep();
                        RESTStore store = (RESTStore) account.getRemoteStore();
                        RESTStore.AdvertisementShown state = store.requestPayMailState();
                        Timber.i("PAYMAILCHECK Result is " + state);
                    } else if (K9Activity.this.getAccount().hasRestInfrastructure() && !K9Activity.this.getAccount().isEue()) {
                        RESTStore store = new RESTStore(account);
                        store.doLogin();
                    }
                } catch (MessagingException ignored) {
                    Timber.i(ignored, "Error during paymailcheck");
                }
            }
            return null;
        }
    }
}
