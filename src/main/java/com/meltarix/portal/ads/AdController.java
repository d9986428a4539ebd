/*
 * Base class that gathers shared ad helpers: the app's version code, the ad-free check, gender and
 * request-value helpers, and lookup of the ad service address. getBaseUrl resolves an account,
 * either the given one or the first stored account on the REST store. It logs that account in if
 * needed and reads the address from its login data. For an account not on the REST store it
 * returns a fixed constant instead. The class holds no instance state.
 */
package com.meltarix.portal.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.util.Gender;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.utils.PaymailManager;

import timber.log.Timber;

abstract public class AdController {

    /**
     * Returned by getBaseUrl when the chosen account does not use the REST store.
     */
    public static final String AD_BASE_URL_FALLBACK = "https://adclient.uimserv.net/banner";

    protected int getAppVersionCode(final Context context ) {

        final PackageManager pm = context.getPackageManager();
        // Stays 0 when the package lookup fails, so callers get 0 instead of an exception.
        int versionCode = 0;
        try {
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            Timber.d(e, "Could not load version code.");
        }

        return versionCode;
    }

    /**
     * Static so it can be called without a controller instance, as the interstitial loading
     * fragment does before requesting an ad.
     */
    public static boolean isAdfree(Context context) {
        BillingUserInventory mInventory = new BillingUserInventory(context);
        return mInventory.hasProduct(BillingProduct.ADFREE) || PaymailManager.isPayingCustomer();
    }

    /* the following methods are also included in com.meltarix.portal.ads.AdCommandHelper */
    public String castGender(Gender gender) {

        /* male when value is unknown */
        if (gender.equals(Gender.FEMALE)) {
            return "w";
        } else if (gender.equals(Gender.MALE)) {
            return "m";
        } else return "m";
    }

    protected String getWI() {

        // first 9 digits of a pseudo-random number derived from the current time
        long midSeed;

        long lTime = System.nanoTime();
        double rand = Math.random();
        rand *= 1000.0d;
        // Random factor below 1000 times the nanosecond clock, truncated; only the leading nine
        // digits of its decimal form are kept.
        midSeed = (long) (rand*lTime);

        String wi = String.valueOf(midSeed);
        wi = wi.substring(0, 9);
        return wi;

    }

    public String getBaseUrl(final Account account) {

        final Context context = MailApplication.app.getApplicationContext();
        Account restAccount = account;

        // Stays null when no REST account is found, when login data is missing, or when a
        // MessagingException is thrown.
        String baseUrl = null;

        try {
            if (account == null) {
                /* if no account is provided, use the first rest account */
                final Account[] accounts = Preferences.getPreferences(context).getAccounts();
                for (final Account currentAccount : accounts) {
                    if (currentAccount.isUsingRestStore()) {
                        restAccount = currentAccount;
                        break;
                    }
                }
            }

            // Null here only when no account was passed and no stored account uses the REST store.
            if (restAccount == null) return baseUrl;

            if (!restAccount.isUsingRestStore()) return AD_BASE_URL_FALLBACK;

            // loginIfNeeded runs before getLoginLogic so that getPacs reflects a logged-in
            // session; if it throws MessagingException, the exception is logged and null is
            // returned.
            RESTStore restStore = (RESTStore) restAccount.getRemoteStore();
            restStore.loginIfNeeded();
            final LoginLogic loginLogic = restStore.getLoginLogic();
            // Missing login data yields null, not the fallback address.
            if (loginLogic == null || loginLogic.getPacs() == null) return null;

            baseUrl = loginLogic.getPacs().getAdServiceURI();
        } catch (MessagingException e) {
            Timber.e(e, "Could not getBaseUrl for ads");
        }

        return baseUrl;
    }
}
