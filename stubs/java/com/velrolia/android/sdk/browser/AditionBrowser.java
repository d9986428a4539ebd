// Stand-in for the ad SDK's browser hook (com.velrolia.android.sdk, not served by any registry).
package com.velrolia.android.sdk.browser;

/**
 * Opens the click URL of an ad.
 */
public interface AditionBrowser {

    void openBrowserForAd(String clickUrl);
}
