package com.meltarix.portal.android.lib.ads.network.admob;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.meltarix.portal.android.lib.ads.AdConfiguration;
import com.meltarix.portal.android.lib.ads.AdTargeting;
import com.meltarix.portal.android.lib.ads.network.Network;

/**
 * A {@link Network} implementation that targets AdMob.
 */
public class AdMobNetwork implements Animation.AnimationListener, Network {

    /**
     * The id of the AdMob ad unit.
     */
    private final String adMobId;

    /**
     * The {@link AdView} used to load an AdMob ad.
     */
    protected AdView adView;

    /**
     * Create a new {@link Network} implementation that uses AdMob.
     *
     * @param adMobId The id of the AdMob ad unit.
     */
    public AdMobNetwork(String adMobId) {
        this.adMobId = adMobId;
    }

    /**
     * Create a {@link AdView} for AdMob.
     * @param container The {@link ViewGroup} that will contain the ad.
     * @return A fully prepared {@link AdView}.
     */
    public AdView createAdView(ViewGroup container) {
        AdView ad = new AdView(container.getContext());
        // SMART_BANNER sizes the ad to the device, so its height varies and is read back in
        // getAdHeight.
        ad.setAdSize(AdSize.SMART_BANNER);
        ad.setAdUnitId(adMobId);
        return ad;
    }

    @Override
    public boolean isCapableOfDisplayingAds(Context context) {
        // AdMob is treated as always available; the context is not inspected.
        return true;
    }

    @Override
    public void displayAd(ViewGroup container, AdConfiguration configuration, AdTargeting targeting) {
        // Each call creates a new view and overwrites adView without destroying the previous one;
        // call hideAd or destroyAd before showing again.
        adView = createAdView(container);
        final AdRequest.Builder builder = new AdRequest.Builder();
        applyTargeting(builder, targeting);
        addTestDevices(builder);
        // The listener is set before loadAd so that both load outcomes reach the configuration's
        // callback.
        adView.setAdListener(new AdMobListener(this, adView, configuration));
        adView.loadAd(builder.build());
        // The view is attached right away, before the ad has loaded.
        container.addView(adView);
    }

    @Override
    public void hideAd(AdConfiguration configuration) {
        // With no view or no out-animation, cleanup runs immediately through onAnimationEnd(null).
        if (adView != null && configuration.hasAnimationOut()) {
            final Animation animationOut = configuration.getAnimationOut();
            // This class receives the end event, so the view is removed and destroyed only after
            // the animation finishes.
            animationOut.setAnimationListener(this);
            adView.startAnimation(configuration.getAnimationOut());
        } else {
            onAnimationEnd(null);
        }
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public int getAdHeight() {
        // This returns 0 before displayAd and after hideAd has cleared adView.
        return adView != null ? adView.getAdSize().getHeightInPixels(adView.getContext()) : 0;
    }

    /**
     * Applies all known targeting definitions to the given {@link com.google.android.gms.ads.AdRequest.Builder}.
     * @param builder The {@link com.google.android.gms.ads.AdRequest.Builder} that should be extended with
     *                targeting definitions.
     * @param targeting The {@link AdTargeting} that holds the targeting information.
     */
    protected void applyTargeting(AdRequest.Builder builder, AdTargeting targeting) {
        addGender(builder, targeting);
        addBirtday(builder, targeting);
    }

    /**
     * Apply gender information to the given builder.
     * @param builder The {@link com.google.android.gms.ads.AdRequest.Builder} that should be extended with
     *                targeting definitions.
     * @param targeting The {@link AdTargeting} that holds the targeting information.
     */
    protected void addGender(AdRequest.Builder builder, AdTargeting targeting) {
        // Any gender other than MALE or FEMALE maps to GENDER_UNKNOWN. getGender() must not return
        // null, because a switch on a null enum throws a NullPointerException.
        switch (targeting.getGender()) {
            case MALE:
                builder.setGender(AdRequest.GENDER_MALE);
                break;
            case FEMALE:
                builder.setGender(AdRequest.GENDER_FEMALE);
                break;
            default:
                builder.setGender(AdRequest.GENDER_UNKNOWN);
        }
    }

    /**
     * Apply birthday information to the given builder.
     * @param builder The {@link com.google.android.gms.ads.AdRequest.Builder} that should be extended with
     *                targeting definitions.
     * @param targeting The {@link AdTargeting} that holds the targeting information.
     */
    protected void addBirtday(AdRequest.Builder builder, AdTargeting targeting) {
        // With no birthday, the request carries no birthday targeting.
        if (targeting.getBirthday() != null) {
            builder.setBirthday(targeting.getBirthday());
        }
    }

    /**
     * Add a list of known test-devices.
     * @param builder The {@link com.google.android.gms.ads.AdRequest.Builder} that should be extended with
     *                test devices.
     */
    protected static void addTestDevices(AdRequest.Builder builder) {
        // Requests from these device ids and from the emulator receive AdMob test ads instead of
        // live ones.
        builder.addTestDevice("74717DF915D0AC5900B7DBF9466B8689");
        builder.addTestDevice("B507846C42BF6B1CB0ED78114CD9D36E");
        builder.addTestDevice("8DA5AD5DAAA89EA519360B1CC9FCDBA7");
        builder.addTestDevice("95B61EF57A00350CB2BCB3C1C5869805");
        // emulator
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        builder.addTestDevice("18F018DC1655A172CBB2FE05ADA25585");
        builder.addTestDevice("D216900BA66853AFB0FEEF0B96934A9E");
        builder.addTestDevice("F040CE750D14927739CCAA0BA04B2083");
    }

    /**
     * Remove the given {@link AdView} instance and cleanup.
     */
    @Override
    public void onAnimationEnd(final Animation animation) {
        //remove animation listener to prevent leaks
        if (animation != null) {
            animation.setAnimationListener(null);
        }

        //check for adView to prevent `NullPointerExceptions` if the ad was destroyed
        if (adView != null && adView.getParent() != null) {

            ((ViewGroup)adView.getParent()).removeView(adView);
            // The listener is cleared before destroy, so no late load result reaches the callback
            // for a removed view.
            adView.setAdListener(null);
            adView.removeAllViews();
            adView.destroy();
            // With adView null, getAdHeight returns 0 and later hideAd or destroyAd calls do
            // nothing.
            adView = null;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // do nothing here
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // do nothing here
    }
}
