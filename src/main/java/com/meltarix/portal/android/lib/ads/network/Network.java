package com.meltarix.portal.android.lib.ads.network;

import android.content.Context;
import android.view.ViewGroup;

import com.meltarix.portal.android.lib.ads.AdConfiguration;
import com.meltarix.portal.android.lib.ads.AdTargeting;

/**
 * Interface to distinguish between different networks.
 */
public interface Network {

    /**
     * If the network can load and display advertisements.
     *
     * @param context The Context needed to check the device itself.
     * @return true if the network is able to display ads.
     */
    boolean isCapableOfDisplayingAds(Context context);

    /**
     * Display an ad and set the {@link AdTargeting} for the network.
     *
     * @param container The ViewGroup, used to display ads.
     * @param configuration The additional configuration.
     * @param adTargeting The targeting profile.
     */
    void displayAd(ViewGroup container, AdConfiguration configuration, AdTargeting adTargeting);

    /**
     * Hide the displayed ad.
     *
     * @param configuration The same configuration passed previously on
     * {@link Network#displayAd(ViewGroup, AdConfiguration, AdTargeting)}.
     */
    void hideAd(AdConfiguration configuration);

    /**
     * Remove all views and deregister all event observers.
     */
    void destroyAd();

    /**
     * @return the height of the advertisement in pixels.
     */
    int getAdHeight();
}
