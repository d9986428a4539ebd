// Stand-in for the ad SDK's banner view (com.velrolia.android.sdk, not served by any registry): no ad server, every request ends with "no_banner".
package com.velrolia.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.velrolia.android.sdk.browser.AditionBrowser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * An empty banner view. execute() tells the observers, on the main thread, a Bundle with
 * eventName "no_banner"; the ad size stays 0x0.
 */
public class AditionView extends FrameLayout {

    private final String placementId;
    private final String networkId;
    private final Map<String, String> profileTargeting = new LinkedHashMap<>();
    private final Events connectionObservers = new Events();
    private final Events jsObservers = new Events();
    private String humanLanguage;
    private AditionBrowser browser;
    private boolean viewable;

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
        post(new Runnable() {
            @Override
            public void run() {
                Bundle event = new Bundle();
                event.putString("eventName", "no_banner");
                connectionObservers.send(event);
            }
        });
    }

    public void closeAd() {
        removeAllViews();
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }

    /** in dp */
    public int getAdHeight() {
        return 0;
    }

    /** in dp */
    public int getAdWidth() {
        return 0;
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
