/*
 * Provides the behaviour shared by the app's activities. On create it injects dependencies, blocks
 * screenshots when they are disabled, starts in-app billing setup and passes IOLSession a hashed
 * id of the default account. Billing setup leads to an asynchronous inventory query that rewrites
 * the locally stored product list. The activity is registered on the default EventBus only between
 * onResume and onPause, and its main-thread subscribers handle logout, jumps, storage, draft
 * dialogs, PGP key-sync results and interceptions. Subclasses set accountId, which enterAccount,
 * the password dialog and the key sync read. The PGP password flow loops through onKeySync, the
 * password dialog and onPasswordEntered, and keeps one PrivateKeyPasswordDelegate per account in
 * mPassHandlerDelegate.
 */
package com.meltarix.portal.ui;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.android.lib.ads.network.interstitial.WebViewDialogFragment;
import com.meltarix.portal.android.lib.event.ForceLogoutEvent;
import com.meltarix.portal.android.lib.event.UASJumpEvent;
import com.meltarix.portal.commands.forceupdate.ForceUpdateCommand;
import com.meltarix.portal.event.DraftsAreOverLimitEvent;
import com.meltarix.portal.event.NoSpaceLeftEvent;
import com.meltarix.portal.event.RequestSyncConfirmEvent;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.interception.InterceptionController;
import com.meltarix.portal.interception.InterceptionFetchedEvent;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;
import com.meltarix.portal.k9ui.billing.BillingData;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.k9ui.fragment.DraftSyncConfirmDialogFragment;
import com.meltarix.portal.k9ui.fragment.DraftsAreOverQuotaDialogFragment;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.MobsiManager;
import com.meltarix.portal.service.pgp.PgpIntentService;
import com.meltarix.portal.service.pgp.PgpKeySyncResultEvent;
import com.meltarix.portal.tracking.AnalyticsTracker;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.ui.dialog.SendToSettingsDialogFragment;
import com.meltarix.portal.ui.pgp.EnterPasswordDialogFragment;
import com.meltarix.portal.ui.pgp.PrivateKeyPasswordDelegate;
import com.meltarix.portal.ui.pgp.keychain.PublicKeySync;

import de.infonline.lib.IOLSession;

import javax.inject.Inject;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

/**
 * Base activity with common functionality across all activities.
 */

public class BaseActivity extends AppCompatActivity
        implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
        SendToSettingsDialogFragment.SendToSettingsDialogInterface, PublicKeySync {

    //----------------------------------------------------------------
    //------------------------ Constants -----------------------------
    //----------------------------------------------------------------

    private static final String PREF_USE_AGOF = "preference_use_agof";

    //----------------------------------------------------------------
    //------------------------- Members ------------------------------
    //----------------------------------------------------------------
    private PrivateKeyPasswordDelegate mPassHandlerDelegate;
    /**
     * Stays false until onIabSetupFinished records the setup result, and is also set false when
     * startSetup throws.
     */
    private boolean isBillingSupported;
    private Toolbar toolbar;
    /**
     * Created in onCreate, then disposed and set to null in onDestroy, so getBillingHelper returns
     * null after destruction.
     */
    private IabHelper billingHelper;
    /**
     * Filled by the Dagger members injector when onCreate calls inject, so it is set before
     * onResume uses it for the index pixel.
     */
    @Inject
    Tracker trackerHelper;
    /**
     * While this stays ACCOUNT_ID_INVALID, enterAccount does nothing. The value is also passed on
     * to UAS jumps, the password dialog and the key sync.
     */
    protected long accountId = AccountHelper.ACCOUNT_ID_INVALID;
    protected long folderId = FolderHelper.FOLDER_ID_INVALID;
    /**
     * Fetched from MailApplication on the first call to getAnalyticsTracker and cached after that.
     */
    private AnalyticsTracker tracker;
    /**
     * Performs actions which user triggers.
     */
    protected UserActionPerformer userActionPerformer;

    /**
     * True only while showInterception is running; interceptionHandlingInProgress() reads it.
     */
    private boolean interceptionHandlingInProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen here, before onResume dereferences trackerHelper.
        ComponentProvider.getApplicationComponent().inject(this);

        if (!MailApplication.isScreenshotsEnabled()) {
            // FLAG_SECURE keeps the window's content out of screenshots and off non-secure
            // displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        billingHelper = new IabHelper(this, BillingData.getBillingKey());
        billingHelper.enableDebugLogging(false);

        try {
            // The setup result arrives asynchronously in onIabSetupFinished on this activity. An
            // IllegalStateException is only logged, and billing is then treated as unsupported.
            billingHelper.startSetup(this);
        } catch (IllegalStateException e) {
            Timber.e(e, "Failed to initialize billing helper");
            isBillingSupported = false;
        }

        userActionPerformer = new UserActionPerformer();

        // Any exception inside is caught, so a tracking problem cannot stop the activity from
        // being created.
        initINFOnlineCustomerData();
    }

    /**
     * Runs on every resume and clears the number on the launcher icon badge. Any exception from
     * the badge library is only logged.
     */
    private void resetShortcutBadgeCount() {
        try {
            ShortcutBadger.removeCount(getApplicationContext());
        } catch (Exception e) {
            Timber.e(e, "Exception when resetting shortcut badge");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate has set the content view, so setupToolbar can find
        // R.id.toolbar.
        super.onPostCreate(savedInstanceState);
        setupToolbar();
    }

    private void initINFOnlineCustomerData() {
        try {
            Preferences prefs = Preferences.getPreferences(this);
            Account defaultAccount = prefs.getDefaultAccount();

            // Customer data is set only when a default account exists and the application has AGOF
            // tracking switched on; otherwise IOLSession is left as it is.
            if (defaultAccount != null && MailApplication.app.useAGOFTracking()) {
                MobsiManager mobsiManager = new MobsiManager(defaultAccount);
                IOLSession.setCustomerData(mobsiManager.getHashedAccountId());
            }
        } catch (Exception exc) {
            Timber.e(exc, "initINFOnlineCustomerData crashed, catching it");
        }
    }

    public Toolbar getToolbar() {
        // Stays null until onPostCreate has run setupToolbar, and is also null if the layout has
        // no toolbar view.
        return toolbar;
    }

    //----------------------------------------------------------------
    //------------------ In-App-Billing Callbacks --------------------
    //----------------------------------------------------------------

    @Override
    public void onIabSetupFinished(IabResult result) {
        isBillingSupported = result.isSuccess();
        BillingUserInventory billingUserInventory = new BillingUserInventory(this);

        // The store is queried only when setup succeeded and the cached local inventory reports
        // that it needs an update. The answer comes back in onQueryInventoryFinished.
        if (isBillingSupported && billingUserInventory.needsUpdate()) {
            billingHelper.queryInventoryAsync(this);
        } else {
            Timber.d("Skipped billing inventory update");
        }
    }

    public boolean isBillingSupported() {
        return isBillingSupported;
    }

    public IabHelper getBillingHelper() {
        return billingHelper;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // On failure the local inventory is left unchanged, including its update mark, so it still
        // reports that it needs an update.
        if (result.isFailure()) {
            Timber.w("Querying purchase inventory failed");
            return;
        }

        final BillingUserInventory localInventory = new BillingUserInventory(this);

        // Each known product is checked against its SKU pattern. A product is kept only if a
        // matching purchase exists and its developer payload verifies; otherwise it is removed, so
        // purchases that have disappeared are dropped. Example: a purchase that matches but fails
        // payload verification leads to removeProduct.
        for (BillingProduct product : BillingProduct.values()) {
            String sku = product.getSkuRegularExpression();

            if (inventory.hasMatchingPurchase(sku) && BillingData.verifyDeveloperPayload(inventory.getMatchingPurchase(sku))) {
                localInventory.addProduct(product);
            } else {
                localInventory.removeProduct(product);
            }
        }

        Timber.d("Updated local billing inventory");
        // Marks the local inventory as just updated, which needsUpdate in onIabSetupFinished then
        // consults.
        localInventory.setUpdatedNow();
    }

    //----------------------------------------------------------------
    //------------------------- Lifecycle ----------------------------
    //----------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        // IOLSession start and stop are paired through onStart and onStop, and each is guarded by
        // the same useAGOFTracking check.
        if (useAGOFTracking()){
            IOLSession.onActivityStart();
        }
    }

    protected void setupToolbar() {
        // The base version expects the layout to contain a view with the id toolbar, and it turns
        // on the home/up button for every screen that uses it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // For the sticky subscribers below, registering also delivers the latest stored sticky
        // events at once. That is why they remove the event they consume.
        EventBus.getDefault().register(this);
        enterAccount();

        trackerHelper.callIndexPixel(this);

        // The lock check runs on every resume. The lock timeout is then switched off while this
        // activity is in the foreground and switched back on in onPause.
        checkIslocked();

        LockScreenActivity.disableTimeout(this);
        resetShortcutBadgeCount();

        InterceptionFetchedEvent event = EventBus.getDefault().getStickyEvent(InterceptionFetchedEvent.class);
        // The handler is called directly only when a sticky interception event is still stored and
        // its OTT is alive. The handler itself checks the account, the OTT and isFinishing again
        // before it shows anything.
        if (event != null) {
            long ottTimestamp = event.getOttTimestamp();
            if (InterceptionController.isInterceptionOttAlive(ottTimestamp)) {
                onEventMainThread(event);
            }
        }

        new ForceUpdateCommand(false).execute();

        // Sends a screen event named by getScreenname, which subclasses override.
        trackScreen();
    }

    protected void enterAccount() {
        // An invalid id skips everything. A real account is reported to the performer, and its
        // paymail status is checked only when the ConfigHandler recheck marker is set. Example:
        // UNIFIED_ACCOUNT_ID is reported but never checked.
        if (accountId != AccountHelper.ACCOUNT_ID_INVALID) {
            userActionPerformer.accountEntered(accountId);
            if ((accountId != AccountHelper.UNIFIED_ACCOUNT_ID) && (ConfigHandler.getRecheckPayMailStateMarker(this))) {
                userActionPerformer.checkPaymailStatus(this, accountId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the register call in onResume. EventBus rejects a second registration of the
        // same subscriber, so the two calls must stay paired.
        EventBus.getDefault().unregister(this);
        LockScreenActivity.enableTimeout(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (useAGOFTracking()){
            IOLSession.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check and the null assignment mean the helper is disposed at most once, and
        // getBillingHelper then returns null.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    public boolean useAGOFTracking() {
        Preferences prefs = Preferences.getPreferences(this);
        // True only when the user preference is on and the build resource feature_agof is true; an
        // unset preference counts as on. Example: preference missing and feature_agof false gives
        // false.
        return prefs.getPreferences().getBoolean(PREF_USE_AGOF, true) && hasAgofFeature();
    }

    public boolean hasAgofFeature(){
        return this.getResources().getBoolean(R.bool.feature_agof);
    }

    //----------------------------------------------------------------
    //---------------------------- Others ----------------------------
    //----------------------------------------------------------------

    protected void checkIslocked() {
        // Delegates the lock-screen check to LockScreenActivity; subclasses can override this
        // hook.
        LockScreenActivity.checkIslocked(this);
    }

    //----------------------------------------------------------------
    //------------------------ Event Callbacks -----------------------
    //----------------------------------------------------------------

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UASJumpEvent eventToUse) {
        // The sticky event is removed before acting. Otherwise it would be delivered again, and
        // the jump repeated, at the next registration in onResume.
        EventBus.getDefault().removeStickyEvent(eventToUse);
        userActionPerformer.doUasJump(eventToUse, this, accountId);
    }

    /**
     * Uses the same consume-then-act order as the jump handler: the sticky logout event is removed
     * before the performer reacts.
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ForceLogoutEvent eventToUse) {
        EventBus.getDefault().removeStickyEvent(eventToUse);
        userActionPerformer.reactOnForceLogout(eventToUse, this);
    }

    @Override
    public void resetWrongPasswordDialogInstance() {
        // Forwards the dialog's reset to the performer, which holds the wrong-password dialog
        // instance.
        userActionPerformer.resetWrongPasswordInstance();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoSpaceLeftEvent eventToUse) {
        // The event is consumed even when no view has focus, and in that case its indefinite
        // snackbar is never shown.
        EventBus.getDefault().removeStickyEvent(eventToUse);
        View view = getViewForSnackbar();
        if (view != null) {
            Snackbar snackbar = ColoredSnackbar.make(view, R.string.yourDeviceHasNoStorageLeft,
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RequestSyncConfirmEvent eventToUse) {
        // The tag lookup keeps repeated events from stacking a second confirm dialog. Because the
        // transaction is added to the back stack, Back pops the dialog.
        if (getSupportFragmentManager().findFragmentByTag("dialog_confirm_sync") == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(null);
            DraftSyncConfirmDialogFragment.newInstance(eventToUse).show(transaction, "dialog_confirm_sync");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DraftsAreOverLimitEvent eventToUse) {
        // Same pattern as the sync-confirm dialog: at most one quota dialog under its tag, shown
        // through a back-stacked transaction.
        if (getSupportFragmentManager().findFragmentByTag("dialog_drafts_are_over_quota") == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(null);
            DraftsAreOverQuotaDialogFragment.newInstance().show(transaction, "dialog_drafts_are_over_quota");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PgpKeySyncResultEvent eventToUse) {
        // Non-sticky, so a key-sync result posted while this activity is paused is not received
        // here.
        performKeySyncEvent(eventToUse);
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InterceptionFetchedEvent eventToUse) {
        Timber.d("InterceptionFetchedEvent is triggered");
        Preferences prefs = Preferences.getPreferences(this);
        Account account = prefs.getAccount(eventToUse.getAccountUuid());

        // The sticky event is removed only when the interception is actually shown. Otherwise it
        // stays stored for the next registration or for the check in onResume.
        if (InterceptionController.isInterceptionAllowed(account)
                && InterceptionController.isInterceptionOttAlive(eventToUse.getOttTimestamp())
                && !isFinishing()) {
            Timber.d("Showing the interception");
            showInterception(eventToUse.getInterceptionUrl(), eventToUse.getAccountUuid());
            EventBus.getDefault().removeStickyEvent(eventToUse);
        }
    }

    private void showInterception(String interceptionToShowUrl, String uuid) {
        // The flag covers only the body of this method. If a WebViewDialogFragment is already
        // shown, no timestamp is stored and the stored URL is kept.
        interceptionHandlingInProgress = true;
        long timestamp = System.currentTimeMillis();
        if (!isInterceptionCurrentlyDisplayed()) {
            Preferences prefs = Preferences.getPreferences(this);
            Account account = prefs.getAccount(uuid);
            // The shown time is recorded on the account before the dialog is shown, and the
            // account's interception URL is cleared afterwards.
            account.storeInterceptionShownTimestamp(timestamp);
            WebViewDialogFragment interception = WebViewDialogFragment.newInstance(interceptionToShowUrl);
            interception.show(getSupportFragmentManager(), "WebViewDialogFragment");
            account.cleanInterceptionUrl();
        }

        interceptionHandlingInProgress = false;
    }

    public boolean isInterceptionCurrentlyDisplayed() {
        // Looks up by the same tag that showInterception uses when showing the dialog.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
        return fragment != null;
    }

    protected boolean interceptionHandlingInProgress() {
        InterceptionFetchedEvent event = EventBus.getDefault().getStickyEvent(InterceptionFetchedEvent.class);

        boolean ottAlive = false;
        if (event != null) {
            long ottTimestamp = event.getOttTimestamp();
            if (InterceptionController.isInterceptionOttAlive(ottTimestamp)) {
                ottAlive = true;
            }
        }
        // True while showInterception is running, while a stored sticky event with a live OTT is
        // pending, or while the interception dialog is on screen.
        return interceptionHandlingInProgress || ottAlive || isInterceptionCurrentlyDisplayed();
    }

    protected void performKeySyncEvent(final PgpKeySyncResultEvent eventToUse) {
        // Action 1 asks for the password with the error flag set, and action 3 asks without it;
        // both request feedback. For any other action, a message other than -1 is shown only if
        // feedback was requested or the message equals 1. Example: action 2, message 5 and no
        // feedback shows nothing.
        if (1 == eventToUse.getAction()) {
            onAskForPrivateKeyPassword(true, true);
        } else if (3 == eventToUse.getAction()) {
            onAskForPrivateKeyPassword(false, true);
        } else if (eventToUse.getMessage() != -1) {
            if (eventToUse.getFeedbackRequested() || eventToUse.getMessage() == 1) {
                // The message value is passed on as a string resource id, with no retry action.
                showErrorSnackbar(null, eventToUse.getMessage());
            }
        }
    }

    private void showErrorSnackbar(final View.OnClickListener retryListener, final int errorMessage) {
        View view = getViewForSnackbar();
        if (view != null) {
            Snackbar snackbar = ColoredSnackbar.make(view, errorMessage, Snackbar.LENGTH_INDEFINITE);
            // The retry button is added only when a listener is given. The one caller in this
            // class passes null.
            if (retryListener != null) {
                snackbar.setAction(R.string.retry_action, retryListener);
            }
            snackbar.show();
        }
    }

    public View getViewForSnackbar() {
        // The focused view can be null, and every snackbar in this class is skipped in that case.
        return getCurrentFocus();
    }

    public UserActionPerformer getUserActionPerformer() {
        return userActionPerformer;
    }

    public long getAccountId() {
        return this.accountId;
    }


    public void onAskForPrivateKeyPassword(boolean showError, boolean requestFeedback) {
        // The tag check allows only one password dialog. A request that arrives while one is open
        // is dropped together with its flags. The dialog always uses the field accountId.
        if (getSupportFragmentManager().findFragmentByTag("EnterPasswordDialogFragment") == null) {
            EnterPasswordDialogFragment dialog = EnterPasswordDialogFragment.newInstance(accountId, showError, true, requestFeedback);
            dialog.show(getSupportFragmentManager(), "EnterPasswordDialogFragment");
        }
    }

    /*
     * Toggles the toolbar's overflow menu when the hardware menu key (keyCode 82) is released.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU && toolbar != null) {
            if (toolbar.isOverflowMenuShowing()) {
                toolbar.hideOverflowMenu();
            } else {
                toolbar.showOverflowMenu();
            }
            // Consuming the key keeps the framework from handling the menu key as well.
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Starts the key sync for the given account, asking for the private key password first if none is known.
     *
     * @param accountId       the account to use
     * @param requestFeedback whether feedback should be displayed even if all is OK
     */
    @Override
    public void onKeySync(long accountId, boolean requestFeedback) {
        // The delegate is created lazily, and anew when it belongs to another account. Without a
        // known password the user is asked first, and the sync then starts from onPasswordEntered.
        mPassHandlerDelegate = getPrivateKeyPasswordDelegate(accountId);

        if (mPassHandlerDelegate.getPrivateKeyPassword() == null) {
            // no private key password known yet
            onAskForPrivateKeyPassword(false, requestFeedback);
        } else {
            // The sync uses the accountId parameter, while the password dialog in the branch above
            // uses the field accountId.
            PgpIntentService.startActionSync(this, mPassHandlerDelegate.getPrivateKeyPassword(), accountId, requestFeedback);
        }
    }

    @Override
    public void onPasswordEntered(String password, boolean shouldStore, boolean requestFeedback) {
        // A null password reopens the dialog. Otherwise the delegate for the field accountId
        // receives the password, and onKeySync runs again: it starts the sync if the delegate now
        // holds a password, and asks again if it does not.
        if (password == null) {
            onAskForPrivateKeyPassword(false, requestFeedback);
        } else {
            mPassHandlerDelegate = getPrivateKeyPasswordDelegate(accountId);

            mPassHandlerDelegate.onPrivateKeyPasswordEntered(password, shouldStore, requestFeedback);
            onKeySync(getAccountId(), requestFeedback);
        }
    }

    @Override
    public void onCancelPrivateKeyPassword(final boolean requestFeedback) {
        // Shows an indefinite snackbar whose retry action clears the remembered password and
        // reopens the dialog with the same feedback flag. Nothing is shown when no view has focus.
        Timber.w("showNoPasswordSnackbar");
        View view = getViewForSnackbar();
        if (view != null) {
            Snackbar snackbar = ColoredSnackbar.make(view, R.string.pgp_error_wrong_password, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry_action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delegate can still be null here if no key sync has run in this activity
                    // yet.
                    if (mPassHandlerDelegate != null) {
                        mPassHandlerDelegate.setPrivateKeyPassword(null);
                    }
                    onAskForPrivateKeyPassword(false, requestFeedback);
                }
            });
            snackbar.show();
        }
    }

    protected PrivateKeyPasswordDelegate getPrivateKeyPasswordDelegate(long newAccountId) {
        // The current delegate is reused when the requested id matches its account or is
        // ACCOUNT_ID_INVALID; otherwise a new delegate is returned, and callers store it. Example:
        // current delegate for 5 and request 7 gives a new one for 7; a request with
        // ACCOUNT_ID_INVALID gives the one for 5.
        if (mPassHandlerDelegate != null && (newAccountId == AccountHelper.ACCOUNT_ID_INVALID || mPassHandlerDelegate.getAccountId() == newAccountId)) {
            return mPassHandlerDelegate;
        }
        return new PrivateKeyPasswordDelegate(this, newAccountId);
    }

    public String getPrivateKeyPassword() {
        // Null when no delegate exists yet.
        return mPassHandlerDelegate != null ? mPassHandlerDelegate.getPrivateKeyPassword() : null;
    }

    public void setPrivateKeyPassword(String password) {
        // Without a delegate the password is silently ignored.
        if (mPassHandlerDelegate != null) {
            mPassHandlerDelegate.setPrivateKeyPassword(password);
        }
    }

    protected void setPrivateKeyPasswordDelegate(PrivateKeyPasswordDelegate passwordDelegate) {
        // Replaces the delegate, so later lookups for its account reuse it.
        mPassHandlerDelegate = passwordDelegate;
    }

    public AnalyticsTracker getAnalyticsTracker() {

        // The application's tracker is cached on the first call. The screen name is set again on
        // every call, so both calls in trackScreen use getScreenname.
        if (tracker == null) {
            MailApplication application = (MailApplication) getApplication();
            tracker = application.getAnalyticsTracker();
        }
        tracker.setScreenName(getScreenname());
        return tracker;
    }

    protected void trackScreen() {
        getAnalyticsTracker().send(getAnalyticsTracker().createScreenEvent());
    }

    public String getScreenname() {
        // A subclass that does not override this is tracked under not_defined.
        return "not_defined";
    }
}
