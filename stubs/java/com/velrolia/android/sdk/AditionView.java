// Stand-in for the ad SDK's banner view (com.velrolia.android.sdk, not served by any registry): asks the stand-in ad service on localhost for a banner of its placement.
package com.velrolia.android.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrolia.android.sdk.browser.AditionBrowser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A banner view. execute() asks the ad service for a banner of the placement with the profile targeting
 * (GET ?placement=&lt;id&gt;&amp;key=value...) and tells the observers, on the main thread, a Bundle with eventName
 * "dom_loaded" once the answer shows as this view's text in a 320x50 dp banner, "no_banner" for an empty answer,
 * "request_error" when the request fails.
 */
public class AditionView extends FrameLayout {

    private static final String AD_SERVICE = "http://localhost:18643/ads/";

    private final String placementId;
    private final String networkId;
    private final Map<String, String> profileTargeting = new LinkedHashMap<>();
    private final Events connectionObservers = new Events();
    private final Events jsObservers = new Events();
    private String humanLanguage;
    private AditionBrowser browser;
    private boolean viewable;
    private int adWidth;
    private int adHeight;

    public AditionView(Context context, String placementId, String networkId, boolean useSecureConnection) {
        super(context);
        this.placementId = placementId;
        this.networkId = networkId;
    }

    public void setHumanLanguage(String humanLanguage) {
        this.humanLanguage = humanLanguage;
    }

    public void addProfileTargetingKey(String key, String value) {
        profileTargeting.put(key, value);
    }

    public void setBrowser(AditionBrowser browser) {
        this.browser = browser;
    }

    public void addConnectionObserver(Observer observer) {
        connectionObservers.addObserver(observer);
    }

    public void addJSObserver(Observer observer) {
        jsObservers.addObserver(observer);
    }

    public void deleteConnectionObservers() {
        connectionObservers.deleteObservers();
    }

    public void deleteJSObservers() {
        jsObservers.deleteObservers();
    }

    public void execute() {
        Uri.Builder url = Uri.parse(AD_SERVICE).buildUpon().appendQueryParameter("placement", placementId);
        for (Map.Entry<String, String> key : profileTargeting.entrySet()) {
            url.appendQueryParameter(key.getKey(), key.getValue());
        }
        final String request = url.build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer;
                try (InputStream in = new URL(request).openStream()) {
                    answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    answer = null;
                }
                final String banner = answer;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle event = new Bundle();
                        if (banner == null) {
                            event.putString("eventName", "request_error");
                        } else if (banner.isEmpty()) {
                            event.putString("eventName", "no_banner");
                        } else {
                            TextView text = new TextView(getContext());
                            text.setText(banner);
                            addView(text);
                            adWidth = 320;
                            adHeight = 50;
                            event.putString("eventName", "dom_loaded");
                        }
                        connectionObservers.send(event);
                    }
                });
            }
        }).start();
    }

    public void closeAd() {
        removeAllViews();
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }

    /** in dp */
    public int getAdHeight() {
        return adHeight;
    }

    /** in dp */
    public int getAdWidth() {
        return adWidth;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("placementId", placementId).put("networkId", networkId).put("language", humanLanguage)
                    .put("targeting", new JSONObject(profileTargeting)).put("viewable", viewable);
        } catch (JSONException ignored) {
            // only string and boolean values
        }
        return json;
    }

    private static class Events extends Observable {
        void send(Object event) {
            setChanged();
            notifyObservers(event);
        }
    }
}
