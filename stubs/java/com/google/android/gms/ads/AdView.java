// Stand-in for Play services' AdView (com.google.android.gms:play-services-ads, not on Maven Central): asks the stand-in ad service on localhost for a banner of its ad unit.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A banner view. loadAd asks the ad service for a banner of the ad unit (GET ?placement=&lt;ad unit id&gt;); its
 * answer becomes this view's text and the listener hears onAdLoaded, an empty answer or a failed request
 * ERROR_CODE_NO_FILL, on the main thread.
 */
public class AdView extends FrameLayout {

    private static final String AD_SERVICE = "http://localhost:18643/ads/";

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final String url = AD_SERVICE + "?placement=" + Uri.encode(adUnitId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String banner;
                try (InputStream in = new URL(url).openStream()) {
                    banner = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    banner = "";
                }
                final String text = banner;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener == null) {
                            return;
                        }
                        if (text.isEmpty()) {
                            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        } else {
                            TextView view = new TextView(getContext());
                            view.setText(text);
                            addView(view);
                            adListener.onAdLoaded();
                        }
                    }
                });
            }
        }).start();
    }

    public void destroy() {
        adListener = null;
    }
}
