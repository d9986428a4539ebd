package com.meltarix.portal.k9ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.brand.BrandHelper;
import com.meltarix.portal.android.lib.feature.Feature;
import com.meltarix.portal.android.lib.feature.FeatureFlags;
import com.meltarix.portal.k9ui.restmail.RESTStore.AdvertisementShown;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * <p>The PaymailManager is used to check if the advertisement banner is to be shown.
 * The banner status is stored per account.</p>
 */
public class PaymailManager {
    /**
     * Preferences key suffix for the time of the last check.
     */
    private static final String PREFS_LASTCHECKED = ".lastchecked";
    /**
     * Advertisement status cached per account uuid.
     */
    private static final Map<String, AdvertisementShown> cachedAdvertisementShown = new HashMap<>();

    /**
     * Default c-tor.
     */
    private PaymailManager() {
    }

    /**
     * Get's all accounts available.
     *
     * @return List of account uuids.
     */
    private static String[] getAllAccountUUIDs() {
        // Order follows preferences.getAccounts(); an empty account list gives an empty array.
        Preferences preferences = Preferences.getPreferences(MailApplication.app);
        Account[] accounts = preferences.getAccounts();
        String[] accountUuids = new String[accounts.length];

        for (int i = 0; i < accounts.length; ++i) {
            accountUuids[i] = accounts[i].getUuid();
        }

        return accountUuids;
    }

    /**
     * Given the account uuid and status we store the advertisement status.
     * An UNKNOWN status is not stored.
     * <p>
     * To check if the banner should be shown or not you can check @see: isAdvertisementShown
     *
     * @param uuid   Account account uuid which is used as part of the key.
     * @param status the advertisement status of the account.
     */
    public static void setPaymailStatus(String uuid, AdvertisementShown status) {
        Timber.d("setPaymailStatus(" + uuid + ", " + status + ")");
        // UNKNOWN is neither cached nor persisted, so an account keeps its last known status.
        if (status != AdvertisementShown.UNKNOWN) {
            cachedAdvertisementShown.put(uuid, status);
            final SharedPreferences prefs =
                    MailApplication.app.getSharedPreferences("AndroidMail.Paymail", Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(uuid, status.toString());
            prefsEditor.putLong(uuid + PREFS_LASTCHECKED, System.currentTimeMillis());
            // Synchronous write, so the status is on disk when this returns.
            prefsEditor.commit();
        }
    }

    public static AdvertisementShown getPaymailStatus(final String uuid) {
        AdvertisementShown realAdvertisementShown;
        if (!cachedAdvertisementShown.containsKey(uuid)) {
            final SharedPreferences prefs =
                    MailApplication.app.getSharedPreferences("AndroidMail.Paymail", Context.MODE_PRIVATE);
            // Accounts never set default to UNKNOWN. valueOf needs the stored text to be an enum
            // constant name, otherwise it throws IllegalArgumentException.
            String advertisementShownStr = prefs.getString(uuid, AdvertisementShown.UNKNOWN.toString());
            realAdvertisementShown = AdvertisementShown.valueOf(advertisementShownStr);

            // The result is cached per uuid until invalidateAccountList clears the map.
            cachedAdvertisementShown.put(uuid, realAdvertisementShown);
        } else {
            realAdvertisementShown = cachedAdvertisementShown.get(uuid);
        }

        return realAdvertisementShown;
    }

    /**
     * Checks the advertisement status of all accounts.
     *
     * @return NOBANNER as soon as one account has it, SHOWBANNER if any account has it, otherwise UNKNOWN.
     */
    public static AdvertisementShown isAdvertisementShown() {
        String[] accounts = getAllAccountUUIDs();
        Timber.d("PaymailManager:isAdvertisementShown() #accounts=" + accounts.length);

        AdvertisementShown temp = AdvertisementShown.UNKNOWN;
        // NOBANNER on any account wins at once; otherwise SHOWBANNER if any account has it, else
        // UNKNOWN, which is also the result for no accounts.
        for (int i = 0; i < accounts.length; ++i) {
            AdvertisementShown status = getPaymailStatus(accounts[i]);
            if (status == AdvertisementShown.NOBANNER) {
                Timber.d("PaymailManager:isAdvertisementShown() " + accounts[i] + "=>NOBANNER");

                temp = AdvertisementShown.NOBANNER;
                return temp;
            } else if (status == AdvertisementShown.SHOWBANNER) {
                Timber.d("PaymailManager:isAdvertisementShown() " + accounts[i] + "=>SHOWBANNER");

                temp = AdvertisementShown.SHOWBANNER;
            } else {
                Timber.d("PaymailManager:isAdvertisementShown() " + accounts[i] + "=>UNKNOWN");
            }
        }

        Timber.d("PaymailManager:isAdvertisementShown() =>" + temp);
        return temp;
    }

    /**
     * Check if the user is a paying customer.
     * @return <code>true</code> if the user is paying, otherwise <code>false</code>
     */
    public static boolean isPayingCustomer() {
        // True only if at least one account is NOBANNER; SHOWBANNER and UNKNOWN both count as not
        // paying, and no accounts gives false.
        boolean noBannerFound = false;
        String[] accounts = getAllAccountUUIDs();
        for (String account : accounts) {
            AdvertisementShown status = PaymailManager.getPaymailStatus(account);
            if (status == AdvertisementShown.NOBANNER) {
                noBannerFound = true;
                break;// Stop looking, a paying account is already found
            }
        }
        return noBannerFound;
    }

    /**
     * Invalidates the cache so the status of the accounts is read again.
     */
    public static void invalidateAccountList() {
        // Call this after accounts are added or removed so statuses are read from preferences
        // again.
        cachedAdvertisementShown.clear();
    }

    public static boolean isUpsellingPossible() {
        // Short-circuits: the per-account status scan in isPayingCustomer runs only when the
        // feature flag and brand checks pass.
        return FeatureFlags.hasFeature(Feature.UAS_JUMP) && isUpsellingBrand() && !isPayingCustomer();
    }

    public static boolean isUpsellingBrand() {
        // detectBrand may be called up to three times; only these three brand values allow
        // upselling.
        return BrandHelper.detectBrand(MailApplication.app) == 1 ||
                BrandHelper.detectBrand(MailApplication.app) == 0 ||
                BrandHelper.detectBrand(MailApplication.app) == 5;
    }
}
