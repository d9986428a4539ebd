/*
 * Reports the result of an AdMob banner load to the configuration's callback, which gets
 * onSetupFinished with the network and true on success or false on failure. On success it also
 * plays the configured entry animation on the banner view this listener was built for.
 */
package com.meltarix.portal.android.lib.ads.network.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.meltarix.portal.android.lib.ads.AdConfiguration;
import com.meltarix.portal.android.lib.ads.network.Network;
import com.meltarix.portal.android.lib.ads.network.NetworkCallback;

public class AdMobListener extends AdListener {

    private final Network network;

    private final AdView adView;

    private final AdConfiguration configuration;

    public AdMobListener(Network network, AdView adView, AdConfiguration configuration) {
        this.network = network;
        this.adView = adView;
        this.configuration = configuration;
    }

    @Override
    public void onAdLoaded() {
        NetworkCallback callback = configuration.getCallback();
        callback.onSetupFinished(network, true);

        // The entry animation starts only after the callback has been told of the success, and
        // only when the configuration has one.
        if (configuration.hasAnimationIn()) {
            adView.startAnimation(configuration.getAnimationIn());
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        NetworkCallback callback = configuration.getCallback();
        callback.onSetupFinished(network, false);
    }
}
