/*
 * A retained fragment that fetches an interstitial ad for one account and section in advance and
 * shows it later on request. onCreate injects dependencies and removes the fragment at once when
 * the account is missing, not on the REST store, or ad-free. Otherwise it runs
 * CheckInterstitialCommand, whose callback stores a valid result and marks it ready.
 * showInterstitial then opens the ad in a WebViewDialogFragment, tracks the show, updates the
 * count and timestamp in InterstitialController, and clears the ready flag.
 */
package com.meltarix.portal.ads.interstitial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.ads.AdController;
import com.meltarix.portal.android.lib.ads.network.interstitial.WebViewDialogFragment;
import com.meltarix.portal.commands.ads.CheckInterstitialCommand;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;

import javax.inject.Inject;

import rx.functions.Action1;

public class InterstitialLoadingFragment extends Fragment {

    public static final String TAG = "InterstitialLoadingFragment";
    public static final String ACCOUNT_ID_ARG = "accountId";
    public static final String SECTION_ARG = "section";

    /**
     * Filled by the generated members injector when onCreate calls inject.
     */
    @Inject
    Tracker trackerHelper;

    @Inject
    Context applicationContext;

    /**
     * Read from the arguments; ids of 0 or less mean no account is looked up.
     */
    private long accountId;
    /**
     * Set only by the command callback; true while a valid result is held and not yet shown.
     */
    private boolean isInterstitialReady;
    private InterstitialResult interstitialResult;


    public static InterstitialLoadingFragment newInstance(long accountId, String section) {
        InterstitialLoadingFragment loader = new InterstitialLoadingFragment();

        Bundle args = new Bundle();
        args.putLong(ACCOUNT_ID_ARG, accountId);
        args.putString(SECTION_ARG, section);

        loader.setArguments(args);
        // Retained so that a pending fetch and its result survive recreation of the activity.
        loader.setRetainInstance(true);
        return loader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before applicationContext is used in the ad-free check below.
        ComponentProvider.getApplicationComponent().inject(this);

        accountId = getArguments().getLong(ACCOUNT_ID_ARG);
        Account theAccount = null;
        // getLong returns 0 for an absent argument, which skips the lookup and leads to removal.
        if (accountId > 0L) {
            theAccount = Preferences.getPreferences(getActivity()).getAccount(accountId);
        }

        if (theAccount == null || !theAccount.isUsingRestStore() || AdController.isAdfree(applicationContext)) {
            // commitAllowingStateLoss lets the removal go through even after state was saved, and
            // the return keeps the command from running.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }

        String section = getArguments().getString(SECTION_ARG);

        CheckInterstitialCommand command = new CheckInterstitialCommand(theAccount, getString(R.string.ad_flavor), section);
        command.execute(new Action1<InterstitialResult>() {
            @Override
            public void call(InterstitialResult result) {
                // A missing or invalid result leaves the fragment in place but not ready, so
                // showInterstitial then does nothing.
                if (result == null || !result.isValid()) {
                    isInterstitialReady = false;
                    return;
                }
                isInterstitialReady = true;
                interstitialResult = result;
            }
        });
    }

    public void showInterstitial() {
        FragmentActivity activity = getActivity();

        // Showing needs a ready result and a live activity, because the dialog is shown through
        // the activity's fragment manager.
        if (isInterstitialReady && activity != null && !activity.isFinishing()) {

            WebViewDialogFragment interstitialDialog = WebViewDialogFragment.newInstance(interstitialResult.getBaseUrl(), interstitialResult.getHtml());

            interstitialDialog.show(activity.getSupportFragmentManager(), WebViewDialogFragment.TAG);
            trackerHelper.callEnhancedTracker(null, accountId, TrackerSection.INTERSTITIAL_SHOWN);
            InterstitialController.incrementInterstitialShownCount();
            InterstitialController.setInterstitialShownTimestamp(System.currentTimeMillis());

            // Cleared so a second call does not show the same ad again until a new callback
            // delivers another result.
            isInterstitialReady = false;
        }
    }

    /**
     * False until the command's callback has delivered a valid result, and again after the ad has
     * been shown.
     */
    public boolean isInterstitialAvailable() {
        return isInterstitialReady;
    }
}
