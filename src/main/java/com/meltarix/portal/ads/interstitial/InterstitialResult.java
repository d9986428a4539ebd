package com.meltarix.portal.ads.interstitial;

import android.text.TextUtils;

/**
 * The HTML of an interstitial ad and the URL it was loaded from, used as base for its relative
 * links.
 */
public class InterstitialResult {

    private final String baseUrl;
    private final String html;

    public InterstitialResult(String baseUrl, String html) {
        this.baseUrl = baseUrl;
        this.html = html;
    }

    /**
     * An empty answer means the ad server has no interstitial to show.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(html) && !TextUtils.isEmpty(html.trim());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getHtml() {
        return html;
    }
}
