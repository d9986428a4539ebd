/*
 * Reacts to events from the AditionView. When a banner can be shown, it places the view into a
 * container; otherwise it hides the view. In both cases it reports the outcome through the
 * configuration callback. AditionNetwork.displayAd registers one instance as both the connection
 * observer and the JS observer, so both event streams arrive at update. bannerAvailable is first
 * recomputed from the view's current size, then adjusted by the event name.
 */
package com.meltarix.portal.android.lib.ads.network.adition;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.meltarix.portal.android.lib.ads.AdConfiguration;
import com.meltarix.portal.android.lib.util.DeviceUtils;

import java.util.Observable;
import java.util.Observer;

import timber.log.Timber;

/**
 * AditionSDK observer
 */
public class AditionEventObserver implements Observer {

    /**
     * Always overwritten by the size check before update reads it.
     */
    private boolean bannerAvailable = true;
    private final ViewGroup container;
    private final AdConfiguration configuration;
    private final AditionNetwork network;

    public AditionEventObserver(AditionNetwork network, ViewGroup container, AdConfiguration configuration) {
        this.container = container;
        this.configuration = configuration;
        this.network = network;
    }

    @Override
    public void update(Observable observable, Object data) {
        int adHeight = -1;
        int adWidth = -1;
        Bundle bundleHashData;
        String eventname = null;


        // data must be a Bundle that holds an "eventName" string; the cast fails for any other
        // type.
        bundleHashData = (Bundle) data;
        eventname = bundleHashData.getString("eventName");

        // The view reports its size in dp; the size is converted to pixels below only when both
        // values are positive.
        adHeight = network.getAditionView().getAdHeight();
        adWidth = network.getAditionView().getAdWidth();

        Timber.d("EVENT : " + eventname + "(" + adWidth + ","+ adHeight+")");

        // Received, expand, resize and close events are ignored here, so they neither move the
        // view nor trigger the callback.
        if (!isInternalAdEvent(eventname)) {
            int height = -1;
            int width = -1;
            // Width and height stay -1 when no positive size is known, and in that case the banner
            // is marked unavailable.
            if (isAditionViewValid(adHeight, adWidth)) {
                height = DeviceUtils.dpToPx(container.getContext(), adHeight);
                width = DeviceUtils.dpToPx(container.getContext(), adWidth);
                bannerAvailable = true;
            } else {
                bannerAvailable = false;
            }
            // "no_banner" and "request_error" override a valid size. "dom_loaded" only confirms
            // availability that the size check has already set, so it cannot turn an unavailable
            // banner on.
            if (isNoBannerAvailableEvent(eventname)) {
                Timber.d("No banner, because " + eventname);
                bannerAvailable = false;
            } else if (isBannerReady(eventname)) {
                Timber.d("dom_loaded");
                bannerAvailable = true;
            }
            // A view can have only one parent, so the view is detached from any earlier container
            // first; this also stops repeated events from adding it twice.
            ViewParent oldParent = network.getAditionView().getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(network.getAditionView());
            }
            if (bannerAvailable) {
                Timber.d("bannerAvailable");
                // The view gets the converted pixel size and is centred horizontally in the
                // container.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
                container.addView(network.getAditionView(), lp);
                network.getAditionView().setVisibility(View.VISIBLE);

                if (configuration.hasAnimationIn()) {
                    network.getAditionView().startAnimation(configuration.getAnimationIn());
                }
            } else {
                network.getAditionView().setVisibility(View.GONE);
            }
            // The callback runs for every handled event, so it may fire more than once for one
            // displayAd.
            configuration.getCallback().onSetupFinished(this.network, bannerAvailable);
        }
    }

    protected boolean isBannerReady(String eventname) {
        return "dom_loaded".equals(eventname) && bannerAvailable;
    }

    protected boolean isNoBannerAvailableEvent(String eventname) {
        return "no_banner".equals(eventname) || "request_error".equals(eventname);
    }

    protected boolean isAditionViewValid(int adHeight, int adWidth) {
        return network.getAditionView() != null && adHeight > 0 && adWidth > 0;
    }

    protected boolean isInternalAdEvent(String eventname) {
        return "banner_received".equals(eventname) || "ad_expand".equals(eventname)
                || "ad_resize".equals(eventname) || "ad_close".equals(eventname);
    }
}
