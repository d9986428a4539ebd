/*
 * Gathers the targeting data an ad request carries and writes it as key/value pairs into the
 * AditionView that a subclass creates and stores in aditionView. The constructor resolves the
 * app's brand and brand name once. setupTargeting then combines them with the AdTargeting profile,
 * installed-app checks, the app version, and display, device and network facts from
 * DeviceTargetingHelper. Every pair goes through addProfileTargeting, which logs and drops any
 * pair the view rejects, so one bad value does not stop the rest. aditionView must be set before
 * setupTargeting or addProfileTargetingFromJson runs, because neither checks it for null.
 */
package com.meltarix.portal.android.lib.ads.network.adition;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.velrolia.android.sdk.AditionView;
import com.meltarix.portal.android.lib.ads.AdTargeting;
import com.meltarix.portal.android.lib.ads.ApplicationHelper;
import com.meltarix.portal.android.lib.ads.DeviceTargetingHelper;
import com.meltarix.portal.android.lib.brand.Brand;
import com.meltarix.portal.android.lib.brand.BrandHelper;
import com.meltarix.portal.android.lib.event.UASJumpEvent;
import com.meltarix.portal.android.lib.util.Gender;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class AditionBaseNetwork {

    /**
     * These are the keys under which setupTargeting sends its values; the values are fixed
     * strings, numbers rendered as text, or "true"/"false".
     */
    public static final String TARGETING_SECTION_KEY = "section";
    public static final String TARGETING_GENDER_KEY = "pg";
    public static final String TARGETING_PLATFORM_KEY = "d";
    public static final String TARGETING_PLATFORM_VALUE = "android";
    public static final String TARGETING_BRAND_KEY = "site";
    public static final String TARGETING_PHOTOAPP_AVAILABLE_KEY = "foto";
    public static final String TARGETING_CLOUDAPP_AVAILABLE_KEY = "storage";
    public static final String TARGETING_NETWORK_TYPE = "net";
    public static final String TARGETING_VERSIONCODE_KEY = "appvers";
    public static final String TARGETING_AGE_KEY = "pa";
    public static final String TARGETING_HASHED_ACCOUNTID_KEY = "eid";
    public static final String TARGETING_DEVICECLASS_KEY = "deviceclass";
    public static final String TARGETING_COUNTRY_POSTALCODE_KEY = "pp";
    public static final String TARGETING_ADVERTISING_ID = "adid";

    /**
     * Supplies the package manager, the package name, the resources and the application used for
     * brand detection.
     */
    protected final Activity activity;

    /**
     * The subclass assigns this after the base constructor returns; AditionNetwork.destroyAd sets
     * it back to null.
     */
    protected AditionView aditionView;

    protected final int brand;

    /**
     * The initial empty string is always replaced in the constructor by the result of
     * initBrandString.
     */
    protected String brandName = "";

    protected final PackageManager packageManager;

    /**
     * When true, setupTargeting adds "view"="test", so it must be set before the targeting for a
     * request is built.
     */
    protected boolean debugMode;

    protected DeviceTargetingHelper deviceTargetingHelper;

    public AditionBaseNetwork(Activity activity) {
        this.activity = activity;
        packageManager = activity.getPackageManager();

        // The brand must be resolved before brandName, because initBrandString maps the resolved
        // value.
        brand = initBrand(activity);
        brandName = initBrandString(brand);

        deviceTargetingHelper = new DeviceTargetingHelper(activity);
    }

    /**
     * A detection result of -1 falls back to Brand.UNKNOWN.
     */
    protected int initBrand(Activity activity) {
        int brand = BrandHelper.detectBrand(activity.getApplication());
        if (brand == -1) {
            brand = Brand.UNKNOWN;
        }
        return brand;
    }

    /**
     * Only GMX and WEB_DE have names. Any other value, including the fallback UNKNOWN, yields
     * "unknown".
     */
    protected String initBrandString(int brand) {
        String brandName = "unknown";
        if (Brand.GMX == brand) {
            brandName = "gmx";
        } else if (Brand.WEB_DE == brand) {
            brandName = "webde";
        }
        return brandName;
    }

    /**
     * getPackageInfo signals a missing package by throwing NameNotFoundException, so that
     * exception is the "not installed" result and is only logged at debug level.
     */
    protected boolean isAppInstalled(String packageName) {
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d(e, "Package not found" );
        }
        return installed;
    }

    /**
     * Reads this app's own versionName and converts it with ApplicationHelper.computeVersionCode;
     * if the package info cannot be loaded, the result is 0.
     */
    protected int getAppVersionCode() {
        int versionCode = 0;
        try {
            ApplicationHelper helper = new ApplicationHelper();
            PackageInfo pinfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            versionCode = helper.computeVersionCode(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d(e, "Could not load version code." );
        }
        return versionCode;
    }

    public AditionView getAditionView() {
        return aditionView;
    }

    /**
     * Optional values (age, country and postal code, hashed account ID, the debug marker) are
     * skipped when they are absent or invalid, not sent empty; every other key is always added.
     */
    protected void setupTargeting(AdTargeting adTargeting) {
        String countryAndPostalCode = adTargeting.getCountryAndPostalCode();
        // Any gender other than Gender.FEMALE maps to "m".
        String gender = adTargeting.getGender().equals(Gender.FEMALE) ? "w" : "m";

        if (adTargeting.hasAge()) {
            String age = String.valueOf(adTargeting.getAge());
            addProfileTargeting(TARGETING_AGE_KEY, age);
        }

        // Country and postal code are sent only if the value is 1 to 255 letters, digits,
        // underscores, dots, commas or hyphens; for example "DE_10115" passes, while "DE 10115" is
        // dropped because of the space.
        if (isValidProfileTargetingValue(countryAndPostalCode)) {
            addProfileTargeting(TARGETING_COUNTRY_POSTALCODE_KEY, countryAndPostalCode);
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        addProfileTargeting(TARGETING_ADVERTISING_ID, adTargeting.getAdvertisingId());
        addProfileTargeting(TARGETING_GENDER_KEY, gender);
        addProfileTargeting(TARGETING_PLATFORM_KEY,TARGETING_PLATFORM_VALUE);
        addProfileTargeting(TARGETING_BRAND_KEY, brandName);
        addProfileTargeting(TARGETING_SECTION_KEY, adTargeting.getTrackerOrigin());
        // The photo and storage package names depend on the brand, and string concatenation turns
        // each boolean into "true" or "false".
        addProfileTargeting(TARGETING_PHOTOAPP_AVAILABLE_KEY, "" + (isAppInstalled(BrandHelper.getPhotoApp(brand))));
        addProfileTargeting(TARGETING_CLOUDAPP_AVAILABLE_KEY, "" + (isAppInstalled(BrandHelper.getStorageApp(brand))));
        // A failed version lookup sends "0".
        addProfileTargeting(TARGETING_VERSIONCODE_KEY, "" + getAppVersionCode());
        addProfileTargeting(TARGETING_DEVICECLASS_KEY, "app");
        addProfileTargeting(TARGETING_NETWORK_TYPE, deviceTargetingHelper.getActiveNetworkName());
        // Width and height are raw pixels and density is in dpi, each sent as decimal text.
        addProfileTargeting("width", String.valueOf(metrics.widthPixels));
        addProfileTargeting("height", String.valueOf(metrics.heightPixels));
        addProfileTargeting("density", String.valueOf(metrics.densityDpi));
        addProfileTargeting("apilevel", String.valueOf(Build.VERSION.SDK_INT));
        addProfileTargeting("deviceBrand", Build.BRAND);
        addProfileTargeting("deviceModel", Build.MODEL);
        addProfileTargeting("carrierName", deviceTargetingHelper.getSimOperatorName());
        addProfileTargeting("roaming", String.valueOf(deviceTargetingHelper.isRoaming()));
        addProfileTargeting("radioAccessTechnology", deviceTargetingHelper.getNetworkType());
        addProfileTargeting("orient", deviceTargetingHelper.getOrientation());

        // TextUtils.isEmpty treats both null and "" as empty, so the hashed account ID is sent
        // only when it has content.
        if (!TextUtils.isEmpty(adTargeting.getHashedAccountId())) {
            addProfileTargeting(TARGETING_HASHED_ACCOUNTID_KEY, adTargeting.getHashedAccountId());
        }

        if (debugMode) {
            Timber.d("Using preview=test parameter!");
            addProfileTargeting("view", "test");
        }

        // The language is set on the view directly, not as a profile key.
        aditionView.setHumanLanguage(adTargeting.getCountry());
    }

    /**
     * Each call is wrapped on its own so that an IllegalArgumentException from the view for one
     * key or value does not abort the remaining targeting.
     */
    private void addProfileTargeting(String key, String value) {
        try {
            aditionView.addProfileTargetingKey(key, value);
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Error while adding profile targeting");
        }
    }

    /**
     * The pattern is anchored, so the whole value must match and its length must be 1 to 255.
     */
    protected boolean isValidProfileTargetingValue(String value) {
        return value.matches("^[a-zA-Z0-9_.,-]{1,255}$");
    }

    /**
     * A key must start with a letter, followed by up to 60 letters, digits, underscores or
     * hyphens, which gives 1 to 61 characters.
     */
    protected boolean isValidProfileTargetingKey(String key) {
        return key.matches("^[a-zA-Z][a-zA-Z0-9_-]{0,60}$");
    }

    /**
     * Null or empty input adds nothing, and malformed JSON is logged and adds nothing. getString
     * turns non-string values into text, so {"k":5} adds k="5". Each pair still passes through
     * addProfileTargeting, which can reject it.
     */
    protected void addProfileTargetingFromJson(String profileTargeting) {
        if (!TextUtils.isEmpty(profileTargeting)) {
            try {
                JSONObject profileTargetingJson = new JSONObject(profileTargeting);

                Iterator<String> iterator = profileTargetingJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = profileTargetingJson.getString(key);

                    addProfileTargeting(key, value);
                }
            } catch (JSONException e) {
                Timber.e(e, "addProfileTargeting failed");
            }
        }
    }

    /**
     * Posts the jump to the default EventBus, where a subscriber to UASJumpEvent handles it;
     * traceUri may be null.
     */
    protected void startUASJump(Uri targetUri, Uri traceUri) {
        UASJumpEvent jumpEvent = new UASJumpEvent(targetUri, traceUri);
        EventBus.getDefault().post(jumpEvent);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
