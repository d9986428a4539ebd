// Stand-in for Play services' AdListener (com.google.android.gms:play-services-ads, not on Maven Central).
package com.google.android.gms.ads;

/**
 * Told how loading an ad into an AdView ended.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
