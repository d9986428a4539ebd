/*
 * Builds ad configuration and targeting data for one account. The constructor picks the account
 * whose profile data a MobsiManager supplies. getAdTargeting copies that profile (birthdate,
 * country, postal code, gender, hashed id) plus the advertising id and ad-free status into an
 * AdTargeting. getAdConfiguration chooses an ad network and applies the caller's probability.
 */
package com.meltarix.portal.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.ads.AdController;
import com.meltarix.portal.android.lib.ads.AdConfiguration;
import com.meltarix.portal.android.lib.ads.AdTargeting;
import com.meltarix.portal.android.lib.ads.ApplicationHelper;
import com.meltarix.portal.android.lib.ads.network.adition.AditionNetwork;
import com.meltarix.portal.android.lib.ads.network.admob.AdMobNetwork;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.MobsiManager;

public class AdvertisementHelper {

    private final MobsiManager mobsiManager;

    /**
     * Implemented per ad placement to give its display probability and its Adition placement id.
     */
    public interface AdInterface {
        float getProbability();

        String getAditionPlacementId();
    }

    public AdvertisementHelper(String accountUid) {
        // An empty UID selects the default account. If no default exists, the empty or null UID is
        // passed on unchanged.
        if (TextUtils.isEmpty(accountUid)) {
            Account defaultAccount = Preferences.getPreferences(MailApplication.app).getDefaultAccount();
            if (defaultAccount != null) {
                mobsiManager = new MobsiManager(defaultAccount.getUuid());
            } else {
                mobsiManager = new MobsiManager(accountUid);
            }
        } else {
            mobsiManager = new MobsiManager(accountUid);
        }
    }

    public AdConfiguration getAdConfiguration(Context context, AdInterface adInterface) {
        AdConfiguration configuration = getBasicAdConfiguration(context, adInterface);
        configuration.setProbability(adInterface.getProbability());
        return configuration;
    }

    public AdTargeting getAdTargeting(Context context, String trackerSource) {

        AdTargeting adTargeting;

        adTargeting = new AdTargeting();

        adTargeting.setAdvertisingId(MailApplication.getAdvertisingId());
        adTargeting.setBirthday(mobsiManager.getBirthdate());
        adTargeting.setTrackerOrigin(trackerSource);
        adTargeting.setPayingCustomer(AdController.isAdfree(context));

        adTargeting.setCountry(mobsiManager.getCountryIso());
        adTargeting.setPostalCode(mobsiManager.getZipCode());
        adTargeting.setGender(mobsiManager.getGender());
        adTargeting.setHashedAccountId(mobsiManager.getHashedAccountId());

        return adTargeting;
    }

    /**
     * Adition wins whenever its network id resource is non-empty, and AdMob is used only
     * otherwise; if both are empty, no network is set. For the Adition branch the context must be
     * an Activity, or the cast throws.
     */
    protected AdConfiguration getBasicAdConfiguration(Context context, AdInterface adInterface) {
        AdConfiguration configuration = new AdConfiguration();
        // The product id for ad removal comes from ConfigHandler, with null as the fallback.
        configuration.setRemoveAdProductId(ConfigHandler.getString(ConfigHandler.SETTING_BANNER_IN_APP_PURCHASE_ID, null));
        String aditionNetworkId = context.getString(R.string.adition_network_id);

        if (!TextUtils.isEmpty(aditionNetworkId)) {
            AditionNetwork aditionNetwork = new AditionNetwork((Activity)context, aditionNetworkId,
                    adInterface.getAditionPlacementId(), mobsiManager.getProfileTargeting());
            aditionNetwork.setDebugMode(false);
            configuration.setNetwork(aditionNetwork);

        } else {

            String admobId = context.getString(R.string.admob_id);
            if (!TextUtils.isEmpty(admobId)) {
                configuration.setNetwork(new AdMobNetwork(admobId));
            }
        }

        return configuration;
    }

    /**
     * A non-positive version code from computeVersionCode becomes the string "unknown".
     */
    public String createVersionCode(String version) {
        ApplicationHelper applicationHelper = new ApplicationHelper();
        int versionCode = applicationHelper.computeVersionCode(version);

        return versionCode > 0 ? String.valueOf(versionCode) : "unknown";
    }
}
