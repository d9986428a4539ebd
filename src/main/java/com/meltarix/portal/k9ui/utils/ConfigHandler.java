/*
 * Stores remote app configuration in one private SharedPreferences file and reads it back through
 * static getters. When the update library delivers the app-specific JSON block,
 * forceUpdateConfigReceived writes three layers of settings. First come the general settings, or
 * those of a purchase group matched against the mobstat UUID. Next comes the version-specific
 * entry whose range covers the version code, then the API-specific entry inside that version
 * block, so later layers overwrite earlier keys, and finally the next recheck time is stamped. The
 * static getters open the same file through MailApplication.app and fall back to per-key defaults
 * when a key was never written.
 */
package com.meltarix.portal.k9ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.service.AppConfigUpdateLibTools;

import java.math.BigInteger;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One instance is bound to a context and a mobstat UUID, and neither changes after construction;
 * it receives config only through the AppSpecificConfigListener callback.
 */
public class ConfigHandler implements AppConfigUpdateLibTools.AppSpecificConfigListener {

    /**
     * Bookkeeping keys kept in the same PREFS file as the server-supplied settings.
     */
    private static final String PREFERENCE_RECHECK_PAY_STATE = "recheckPaymailState";
    private static final String PREFERENCE_RECHECK_TIME = "recheckConfigTime";
    private static final String PREFERENCE_RECHECK_PCL_TIME = "recheckPCLConfigTime";
    public static final String MOBILE_NAVIGATOR_URL = "mobile.navigator.url";

    public enum InterstitialSource {
        REST, ADITION
    }

    /**
     * Name of the SharedPreferences file shared by the writing instance methods and every static
     * getter.
     */
    public static final String PREFS = "ForceUpdateLibTools.AppSpecificConfig";
    private static final String SETTING_PURCH_GROUPS = "purch.groups";
    public static final String SETTING_API_SPECIFIC_BLOCK = "api.specific";
    public static final String SETTING_VERSION_SPECIFIC_BLOCK = "version.specific";
    public static final String SETTING_VERSION_FROM = "from";
    public static final String SETTING_VERSION_TO = "to";
    public static final String SETTING_CONFIG_BLOCK = "config";
    public static final String SETTING_BANNER_APPLOCKED_ENABLED = "banner.applocked.enabled";
    public static final String SETTING_BANNER_FOLDERLIST_ENABLED = "banner.folderlist.enabled";
    public static final String SETTING_BANNER_MESSAGESENT_ENABLED = "banner.messagesent.enabled";
    public static final String SETTING_BANNER_MESSAGEVIEW_ENABLED = "banner.messageview.enabled";
    public static final String SETTING_BANNER_MESSAGELIST_ENABLED = "banner.messagelist.enabled";
    public static final String SETTING_ONLINE_STORAGE_ENABLED = "onlinestorage.enabled";
    public static final String SETTING_NMA_REFRESH_TIMEOUT_MS = "nma.messagelist.refresh.timeout.ms";
    public static final String SETTING_NMA_ENABLED = "nma.messagelist.enabled";
    public static final String SETTING_MAGAZINE_ENABLED = "magazine.enabled";
    public static final String SETTING_BANNER_CLUB_UPSELLING_PROBABILITY = "banner.remove.clubupselling.probability";
    public static final String SETTING_BANNER_IN_APP_PURCHASE_ID = "banner.remove.product.id";
    public static final String SETTING_EMIG_SSL_ENABLED = "emig.ssl.enabled";
    public static final String SETTING_EMIG_MAILCHECK_ENABLED = "emig.mailcheck.enabled";
    public static final String SETTING_MESSAGELIST_INTERSTITIAL_ENABLED = "adition.interstitial.messagelist.enabled";
    public static final String SETTING_MESSAGELIST_INTERSTITIAL_FREQUENCY = "adition.interstitial.messagelist.frequency";
    public static final String SETTING_MESSAGELIST_INTERSTITIAL_FREQUENCY_PERIOD = "adition.interstitial.messagelist.frequency.period";
    public static final String SETTING_INTERCEPTIONS_ENABLED = "interceptions.enabled";
    /**
     * Three hours in milliseconds (3 * 60 * 60 * 1000 = 10,800,000), added to the current time to
     * give the next config and PCL recheck times.
     */
    protected static final int CONFIG_CHECK_TIMEOUT = 3 * 60 * 60 * 1000;
    /**
     * 24 hours in milliseconds (86,400,000), the default for getNMATimeout when the server sent no
     * value.
     */
    protected static final int NMA_REFRESH_TIMEOUT = 24 * 60 * 60 * 1000;
    public static final String SETTING_AGOF_SURVEY_ENABLED = "agof.survey.enabled";
    public static final String SETTING_MESSENGER_ENABLED = "messenger.enabled";
    private static final int INTERCEPTION_FREQUENCY_CAP_DEFAULT = 24;
    public static final String SETTING_INTERSTITIAL_SOURCE = "interstitial.source";
    public static final String SETTING_INTERCEPTIONS_FREQUENCY_CAP = "interceptions.frequency.cap";
    public static final String SETTING_NETWORK_UIM_PROBABILITY = "network.uim.probability";

    /**
     * Defaults used when the server sent no interstitial values; the period default works out to 7
     * * 24 = 168.
     */
    private static final int INTERSTITIAL_DEFAULT_FREQUENCY = 2;
    private static final int INTERSTITIAL_DEFAULT_FREQUENCY_PERIOD = 7 * 24;

    private final Context mContext;
    /**
     * Its trailing characters are parsed as hex when matching purchase groups; null or empty
     * disables group matching entirely.
     */
    private final String mobstatUuid;

    /**
     * Protected, so a subclass can replace the level used to pick the API-specific block.
     */
    protected int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }


    public ConfigHandler(final Context aContext, String mobstatUuid) {
        mContext = aContext;
        this.mobstatUuid = mobstatUuid;
    }

    /**
     * Returns the first purchase-group string whose hex range holds the tail of mobstatUuid, or an
     * empty string. For example, group "00007f" gives filterLen 3, lower "000" = 0 and upper "07f"
     * = 127. A UUID ending in "04a" gives 74, which lies in range, so "00007f" is returned and
     * used by writeGeneralSettings as a key.
     */
    private String findMatchingPurchaseGroup(final JSONObject appSpecificBlock) {
        String filterGroup = "";
        if (!TextUtils.isEmpty(mobstatUuid)) {
            // is there any purchase group to check?
            if (appSpecificBlock.has(SETTING_PURCH_GROUPS)) {
                try {
                    JSONArray purchaseGroups = appSpecificBlock.getJSONArray(SETTING_PURCH_GROUPS);
                    for (int t = 0; t < purchaseGroups.length(); t++) {
                        filterGroup = purchaseGroups.getString(t);
                        // The two bounds sit back to back; with an odd length the upper half gets
                        // the extra character, so "12345" splits into "12" and "345" and only two
                        // UUID characters are compared.
                        int filterLen = filterGroup.length() / 2;
                        String filterLower = filterGroup.substring(0, filterLen);
                        BigInteger filterLowerInt = new BigInteger(filterLower, 16);
                        String filterUpper = filterGroup.substring(filterLen, filterGroup.length());
                        BigInteger filterUpperInt = new BigInteger(filterUpper, 16);
                        // Only the last filterLen characters of the UUID are compared, so the
                        // bound length sets how many trailing hex digits matter.
                        String checkFilter = mobstatUuid.substring(mobstatUuid.length() - filterLen);
                        BigInteger checkFilterInt = new BigInteger(checkFilter, 16);
                        if (checkFilterInt.compareTo(filterLowerInt) >= 0 && checkFilterInt.compareTo(filterUpperInt) <= 0) {
                            // found a matching filter group, break up loop here
                            break;
                        }
                        // Reset so the method returns an empty string when the loop ends without a
                        // match.
                        filterGroup = "";
                    }
                } catch (JSONException e) {
                    Timber.e(e, "cannot fetch pruchase groups for uuid " + mobstatUuid);

                }
            }
        }
        return filterGroup;
    }

    protected String getVersionName() throws PackageManager.NameNotFoundException {
        return "5.5.5";
    }

    /**
     * The value compared against each version-specific entry's inclusive from/to range.
     */
    protected int getVersionCode() {
        return 402016;
    }

    @Override
    public void forceUpdateConfigReceived(final JSONObject appSpecificBlock) {
        final SharedPreferences pref = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = pref.edit();

        Timber.d("forceUpdateConfigReceived " + appSpecificBlock);

        // General settings go first so the version- and API-specific layers below can overwrite
        // the same keys.
        writeGeneralSettings(ed, appSpecificBlock);

        // The returned version block, not the top-level one, is searched for API-specific entries,
        // so API overrides apply only inside a matching version range.
        JSONObject versionSpecific = writeSpecificConfig(ed, appSpecificBlock, SETTING_VERSION_SPECIFIC_BLOCK, getVersionCode());
        if (versionSpecific != null) {
            writeSpecificConfig(ed, versionSpecific, SETTING_API_SPECIFIC_BLOCK, getApiLevel());
        }

        // Stamped even when no version block matched; getNextConfigCheckTime reads it back.
        ed.putLong(PREFERENCE_RECHECK_TIME, System.currentTimeMillis() + CONFIG_CHECK_TIMEOUT);
        // A single synchronous commit for all layers, so the stored values of this update are
        // written together.
        ed.commit();
    }

    //neeed for PCL recheck
    public void pclUpdateDone() {
        final SharedPreferences pref = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = pref.edit();
        ed.putLong(PREFERENCE_RECHECK_PCL_TIME, System.currentTimeMillis() + CONFIG_CHECK_TIMEOUT);
        ed.commit();
    }

    protected void writeGeneralSettings(final SharedPreferences.Editor ed, final JSONObject appSpecificBlock) {
        JSONObject generalSpecificBlock = appSpecificBlock;
        final String configGroup = findMatchingPurchaseGroup(appSpecificBlock);
        // If a group matched and the block has an object under that group's name, that object
        // replaces the top-level keys entirely; otherwise the top-level keys are written as they
        // are.
        if (appSpecificBlock.has(configGroup)) {
            try {
                JSONObject groupSettings = appSpecificBlock.getJSONObject(configGroup);
                generalSpecificBlock = groupSettings;
            } catch (JSONException e) {
                Timber.e(e, "cannot fetch config setting for uuid " + mobstatUuid);
            }
        }
        writeConfigValues(ed, generalSpecificBlock);
    }

    /**
     * Maps each JSON value onto the matching SharedPreferences type under the JSON key itself, so
     * server keys become preference names directly.
     */
    protected void writeConfigValues(final SharedPreferences.Editor ed, final JSONObject generalSpecificBlock) {
        Iterator<String> keys = generalSpecificBlock.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object o = generalSpecificBlock.get(key);
                // JSON null removes the key, which makes the corresponding getter fall back to its
                // default again.
                if (o == null || o == JSONObject.NULL) {
                    ed.remove(key);
                } else if (o instanceof String) {
                    ed.putString(key, (String) o);
                } else if (o instanceof Integer) {
                    ed.putInt(key, (Integer) o);
                } else if (o instanceof Boolean) {
                    ed.putBoolean(key, (Boolean) o);
                } else if (o instanceof Double) {
                    // Narrowed to float because SharedPreferences has no double type, so precision
                    // beyond float is lost.
                    double d = (Double) o;
                    ed.putFloat(key, (float) d);
                } else if (o instanceof JSONObject) {
                    // Nested objects such as purchase-group blocks are skipped; arrays like
                    // version.specific or purch.groups reach the unknown-type branch and are only
                    // logged.
                    Timber.w("config setting \"" + key + "\" is JSONObject -> skipping");
                } else {
                    Timber.w("config setting \"" + key + "\" has unknown type [" + o.getClass() + "]");
                }
            } catch (JSONException e) {
                Timber.e(e, "cannot fetch config setting \"" + key + "\"");
            }
        }
    }

    /**
     * Returns the matched block, or null, so the caller can search it for a nested layer.
     */
    protected JSONObject writeSpecificConfig(final SharedPreferences.Editor ed, final JSONObject parentConfigBlock, final String childBlockName, final int conditionValue) {
        JSONObject versionSpecificBlock = findSpecificConfigBlock(parentConfigBlock, childBlockName, conditionValue);
        if (versionSpecificBlock != null) {
            writeConfigValues(ed, versionSpecificBlock);
        }
        return versionSpecificBlock;
    }


    /**
     * Returns the config object of the first array entry whose inclusive from..to range holds
     * conditionValue, for example from 402000 to 402999 for code 402016. A missing block or no
     * match gives null, and a JSONException from any entry, such as a missing from, ends the whole
     * search with null.
     */
    protected JSONObject findSpecificConfigBlock(final JSONObject parentConfigBlock, final String childBlockName, final int conditionValue) {
        try {
            if (parentConfigBlock.has(childBlockName)) {
                JSONArray arr = parentConfigBlock.getJSONArray(childBlockName);
                for (int t = 0; t < arr.length(); t++) {
                    JSONObject specificConfig = (JSONObject) arr.get(t);
                    int from = specificConfig.getInt(SETTING_VERSION_FROM);
                    int to = specificConfig.getInt(SETTING_VERSION_TO);
                    if (from <= conditionValue && conditionValue <= to) {
                        JSONObject specific = specificConfig.getJSONObject(SETTING_CONFIG_BLOCK);
                        return specific;
                    }
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "cannot findVersionSpecificBlock");
        }
        return null;
    }

    /**
     * The static getters read through MailApplication.app, so they need no instance, but they
     * dereference the application object.
     */
    public static String getString(String key, String defaultValue) {
        SharedPreferences prefs = MailApplication.app.getSharedPreferences(ConfigHandler.PREFS, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences prefs = MailApplication.app.getSharedPreferences(ConfigHandler.PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = MailApplication.app.getSharedPreferences(ConfigHandler.PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public static Float getFloat(String key, Float defaultValue) {
        SharedPreferences prefs = MailApplication.app.getSharedPreferences(ConfigHandler.PREFS, Context.MODE_PRIVATE);
        // If the key was stored under another type, such as an int written because the JSON held a
        // whole number, the lookup throws. A stored number is then converted to float, and any
        // other stored type yields defaultValue.
        Float returnValue = 0.0f;

        try {
            returnValue = prefs.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            Object stored = prefs.getAll().get(key);
            returnValue = stored instanceof Number ? ((Number) stored).floatValue() : defaultValue;
            Timber.e(e, "ClassCastException when getting float value from preferences");
        }

        return returnValue;
    }

    public static float getClubUpsellingProbability() {
        return getFloat(ConfigHandler.SETTING_BANNER_CLUB_UPSELLING_PROBABILITY, 0.0f);
    }

    /**
     * Written through the given context but read back through MailApplication.app; both open the
     * same PREFS file.
     */
    public static void setRecheckPayMailStateMarker(Context context, boolean shouldCheck) {
        final SharedPreferences prefs = context.getSharedPreferences(ConfigHandler.PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCE_RECHECK_PAY_STATE, shouldCheck);
        editor.commit();
    }

    public static boolean getRecheckPayMailStateMarker(Context context) {
        return getBoolean(PREFERENCE_RECHECK_PAY_STATE, false);
    }

    public static boolean isNMAEnabled() {
        return getBoolean(SETTING_NMA_ENABLED, false);
    }

    public static long getNMATimeout() {
        // Read with getInt but returned as long; the default is 86,400,000 ms.
        return getInt(SETTING_NMA_REFRESH_TIMEOUT_MS, NMA_REFRESH_TIMEOUT);
    }

    public static boolean isEMIGSSLEnabled() {
        return getBoolean(SETTING_EMIG_SSL_ENABLED, false);
    }

    public static String getMobileNavigatorUrl(Context context) {
        return getString(MOBILE_NAVIGATOR_URL, context.getString(R.string.mobile_navigator_remote_uri));
    }

    public static boolean isEMIGMailCheckEnabled() {
        return getBoolean(SETTING_EMIG_MAILCHECK_ENABLED, false);
    }

    /**
     * Returns 0 until a config has been received, which is a time already in the past.
     */
    public static long getNextConfigCheckTime() {
        final SharedPreferences pref = MailApplication.app.getSharedPreferences(ConfigHandler.PREFS, Context.MODE_PRIVATE);
        return pref.getLong(PREFERENCE_RECHECK_TIME, 0);
    }

    /**
     * Returns 0 until pclUpdateDone has run once.
     */
    public static long getNextPCLCheckTime() {
        final SharedPreferences pref = MailApplication.app.getSharedPreferences(ConfigHandler.PREFS, Context.MODE_PRIVATE);
        return pref.getLong(PREFERENCE_RECHECK_PCL_TIME, 0);
    }

    public static boolean isInterstitialEnabled() {
        return getBoolean(SETTING_MESSAGELIST_INTERSTITIAL_ENABLED, false);
    }


    public static int getInterstitialFrequency() {
        return getInt(SETTING_MESSAGELIST_INTERSTITIAL_FREQUENCY, INTERSTITIAL_DEFAULT_FREQUENCY);
    }

    public static int getInterstitialFrequencyPeriod() {
        return getInt(SETTING_MESSAGELIST_INTERSTITIAL_FREQUENCY_PERIOD, INTERSTITIAL_DEFAULT_FREQUENCY_PERIOD);
    }

    public static boolean isInterstitialCappingSkipped() {
        return false;
    }

    /**
     * Only the exact lowercase string "rest" selects REST; a missing key or any other value gives
     * ADITION.
     */
    public static InterstitialSource getInterstitialSource() {
        String source = getString(ConfigHandler.SETTING_INTERSTITIAL_SOURCE, "adition");
        InterstitialSource rv;
        switch (source) {
            case "rest":
                rv = InterstitialSource.REST;
                break;
            case "adition":
                rv = InterstitialSource.ADITION;
                break;
            default:
                rv = InterstitialSource.ADITION;
                break;
        }
        return rv;
    }

    public static boolean isAgofSurveyEnabled() {
        return getBoolean(SETTING_AGOF_SURVEY_ENABLED, false);
    }

    public static boolean isInterceptionEnabled() {
        return getBoolean(SETTING_INTERCEPTIONS_ENABLED, false);
    }

    /**
     * Tablets never get the module. Otherwise a running service, the server flag or
     * MessengerHelper.isMessengerEnabled() each suffice on their own.
     */
    public static boolean isMessengerModuleEnabled(boolean isMessengerServiceRunning) {
        if (MailApplication.app.getResources().getBoolean(R.bool.isTablet) == true) {
            Timber.d("isMessengerModuleEnabled: returning false, because this is a tablet");
            return false;
        }
        boolean isMessengerEnabledByConfig = getBoolean(SETTING_MESSENGER_ENABLED, false);
        boolean isManuallyEnabled = MessengerHelper.isMessengerEnabled();
        if (isMessengerServiceRunning || isMessengerEnabledByConfig || isManuallyEnabled) {
            return true;
        }
        return false;
    }

    /**
     * The server value wins; without one the default comes from the bundled boolean resource, or
     * false if the application or its resources are unavailable.
     */
    public static boolean isOnlineStorageModuleEnabled() {
        return getBoolean(SETTING_ONLINE_STORAGE_ENABLED,
                (MailApplication.app != null && MailApplication.app.getResources() != null) ? MailApplication.app.getResources().getBoolean(R.bool.onlinestorage_enabled) : false);
    }

    /**
     * Same fallback chain as isOnlineStorageModuleEnabled, using the magazine resource.
     */
    public static boolean isMagazineEnabled() {
        return getBoolean(SETTING_MAGAZINE_ENABLED,
                (MailApplication.app != null && MailApplication.app.getResources() != null) ? MailApplication.app.getResources().getBoolean(R.bool.magazine_enabled) : false);
    }

    /**
     * Falls back to a cap of 24 when the server sent none.
     */
    public static int getInterceptionFrequencyCap() {
        return getInt(SETTING_INTERCEPTIONS_FREQUENCY_CAP, INTERCEPTION_FREQUENCY_CAP_DEFAULT);
    }
}
