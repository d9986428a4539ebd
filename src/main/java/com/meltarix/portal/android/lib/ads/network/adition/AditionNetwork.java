/*
 * Implements the Network contract with an AditionView that the constructor creates and keeps in
 * the inherited aditionView field. displayAd fills in the targeting, attaches a new
 * AditionEventObserver and starts the request. hideAd closes the view, running an out-animation
 * first when one is configured, with this class as the animation listener. destroyAd detaches the
 * observers and drops the view. Clicks come back through openBrowserForAd, which closes the ad,
 * turns an encoded "uasjump:" link into an EventBus jump event, or opens the URL with an
 * ACTION_VIEW intent. After destroyAd, getAdHeight and openBrowserForAd must not be called,
 * because they use aditionView without a null check.
 */
package com.meltarix.portal.android.lib.ads.network.adition;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.velrolia.android.sdk.AditionView;
import com.velrolia.android.sdk.browser.AditionBrowser;
import com.velrolia.android.sdk.util.Log;
import com.meltarix.portal.android.lib.ads.AdConfiguration;
import com.meltarix.portal.android.lib.ads.AdTargeting;
import com.meltarix.portal.android.lib.ads.network.Network;
import com.meltarix.portal.android.lib.util.DeviceUtils;

import java.io.UnsupportedEncodingException;

import timber.log.Timber;

public class AditionNetwork extends AditionBaseNetwork implements Animation.AnimationListener, AditionBrowser, Network {

    public static final String ADITION_MAILLIST_ID = "2964110";

    public static final String ADITION_MAILLIST_INTERSTITIAL_ID = "2964111";

    public static final String CLICKURL_STRING = "clickurl";

    private static final String HTTPS_SCHEME = "https:";

    /**
     * Any click URL that contains "clickurl=https:close" is treated as a request from the creative
     * to close itself.
     */
    private static final String CLICKURL_HTTPS_CLOSE = CLICKURL_STRING + "=" + HTTPS_SCHEME + "close";

    /**
     * A uasjump link carries a Base64-encoded target; only a decoded target whose scheme is "jump"
     * is forwarded.
     */
    public static final String UASJUMP_MARKER_SCHEME = "uasjump";
    public static final String UAS_JUMP_URL_SCHEME = "jump";

    private final String placementId;
    private final String profileTargeting;

    /**
     * aditionView is assigned only after the base constructor returns, so the base class must not
     * use it during construction.
     */
    public AditionNetwork(Activity activity, String networkId, String placementId, String profileTargeting) {
        super(activity);
        Timber.d("contentUnitId: " + placementId + " networkID: " + networkId);
        this.aditionView = new AditionView(activity, placementId, networkId, true);
        this.placementId = placementId;
        this.profileTargeting = profileTargeting;
    }

    @Override
    public boolean isCapableOfDisplayingAds(Context context) {
        // Always true; no check of the device is made.
        return true;
    }
    @Override
    public void displayAd(ViewGroup container, AdConfiguration configuration, AdTargeting adTargeting) {
        // This only raises the SDK log level; when debugMode is false, the level is left
        // unchanged.
        if (debugMode) {
            Log.setLogLevel(Log.LEVEL_DEBUG);
        }

        // The built-in targeting is added first and the configured JSON pairs after it.
        setupTargeting(adTargeting);
        addProfileTargetingFromJson(profileTargeting);

        // Each call adds a new observer, and observers are only removed in destroyAd, so repeated
        // displayAd calls leave several observers reacting to each event.
        AditionEventObserver aditionEventObserver = new AditionEventObserver(this, container, configuration);
        aditionView.setBrowser(this);
        aditionView.addConnectionObserver(aditionEventObserver);
        aditionView.addJSObserver(aditionEventObserver);
        // Starts the request; the results arrive later through the observer.
        aditionView.execute();
    }

    @Override
    public void hideAd(AdConfiguration configuration) {
        // With no view or no out-animation, onAnimationEnd is called directly with null, so both
        // paths end in the same close steps.
        if (aditionView != null && configuration.hasAnimationOut()) {
            Timber.d("hideAd");
            Animation animationOut = configuration.getAnimationOut();
            // This object's onAnimationEnd runs when the animation finishes and performs the
            // actual close.
            animationOut.setAnimationListener(this);
            aditionView.startAnimation(animationOut);
        } else {
            onAnimationEnd(null);
        }
    }

    @Override
    public void destroyAd() {
        // Both observer lists are cleared before the reference is dropped; if either call throws,
        // the reference stays set and the error is only logged.
        if (aditionView != null) {
            try {
                aditionView.deleteConnectionObservers();
                aditionView.deleteJSObservers();
                // GC!
                aditionView = null;
            } catch (Exception e) {
                Timber.e(e, "Exception on destroyAd ");
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The null check matters because destroyAd may already have cleared the view.
        if (aditionView != null) {
            try {
                aditionView.setVisibility(View.GONE);
                aditionView.closeAd();
                aditionView.setViewable(false);
            } catch (Exception e) {
                Timber.e(e, "Exception on onAnimationEnd (hideAd) ");
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void openBrowserForAd(String clickUrl) {
        Timber.i("openBrowserForAd " + clickUrl);

        if (clickUrl != null) {
            Uri uri;

            // The close marker is matched as a substring anywhere in the URL, and it takes
            // precedence over all other handling.
            if (clickUrl.contains(CLICKURL_HTTPS_CLOSE)) {
                aditionView.closeAd();
            } else {
                uri = Uri.parse(clickUrl);

                Uri parsedUri = Uri.parse(clickUrl);
                String clickUrlArgument = null;

                boolean isUASJumpScheme = false;

                // get CLICKURL !
                if (UASJUMP_MARKER_SCHEME.equals(parsedUri.getScheme())) {
                    // handles uasjump: scheme
                    isUASJumpScheme = true;
                    // Everything after the first "uasjump:" becomes the argument; for example
                    // "uasjump:abcd" gives "abcd".
                    int clickUrlStart = clickUrl.indexOf(UASJUMP_MARKER_SCHEME + ":") + (UASJUMP_MARKER_SCHEME + ":").length();
                    clickUrlArgument = parsedUri.toString().substring(clickUrlStart);
                } else if (parsedUri.isHierarchical()) {
                    // handles all URLs with clickurl query parameter
                    clickUrlArgument = parsedUri.getQueryParameter(CLICKURL_STRING);
                }

                // Only uasjump links reach the decode branch; a hierarchical URL that has a
                // clickurl parameter still goes to the browser branch with the full original URL.
                if (clickUrlArgument != null && isUASJumpScheme) {

                    String jumpUrl = "";
                    String encodedUrl;

                    // handle https scheme in uasjump url
                    if (clickUrlArgument.contains(HTTPS_SCHEME)) {
                        // Everything after the first "https:" is kept; for example "https:wxyz"
                        // gives "wxyz".
                        int clickUrlStart = clickUrlArgument.indexOf(HTTPS_SCHEME) + HTTPS_SCHEME.length();
                        encodedUrl = clickUrlArgument.substring(clickUrlStart);
                    } else {
                        encodedUrl = clickUrlArgument;
                    }

                    // handle base64
                    String regex = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$";
                    try {

                        // The argument must be strict Base64 (a length that is a multiple of four,
                        // with optional "=" or "==" padding). Anything else is dropped without
                        // falling back to the browser.
                        boolean matches = encodedUrl.matches(regex);
                        if (matches) {
                            byte[] decoded = Base64.decode(encodedUrl, Base64.DEFAULT);
                            String decodedUrl = new String(decoded, "UTF-8");

                            // handle jump url parameter
                            if (!TextUtils.isEmpty(decodedUrl)) {
                                // A decoded target with any scheme other than "jump" is ignored.
                                Uri targetUri = Uri.parse(decodedUrl);
                                Uri traceUri = null;
                                if (!TextUtils.isEmpty(jumpUrl)) {
                                    traceUri = Uri.parse(jumpUrl);
                                }

                                if (UAS_JUMP_URL_SCHEME.equals(targetUri.getScheme())) {
                                    Timber.d("UAS-Jump to " + targetUri);
                                    startUASJump(targetUri, traceUri);
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException ignored) {
                        Timber.i(ignored, "Error during decode of url");
                    }
                } else {
                    // just open in browser
                    Timber.i("Open url in browser " + uri);
                    // use scheme from original url! (relevant e.g. for mailto:)
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // If no app can handle the URL's scheme, the click is only logged.
                        aditionView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Timber.e(e, "No activity found to open url " + uri);
                    }
                }
            }
        }
    }

    @Override
    public int getAdHeight() {
        // The view reports its height in dp; this converts it to pixels using the view's context.
        return DeviceUtils.dpToPx(aditionView.getContext(), aditionView.getAdHeight());
    }

    public String getPlacementId() {
        return placementId;
    }
}
