package com.meltarix.portal.android.lib.ads.network;

/**
 * Told by a network once it knows whether it shows an ad.
 */
public interface NetworkCallback {

    void onSetupFinished(Network network, boolean isDisplayingAds);
}
