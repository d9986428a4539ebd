/*
 * Keeps the cloud messaging registration ID and per-account push flags in two separate private
 * SharedPreferences files. registerCloudMessaging checks Play Services availability and starts
 * GCMRegisterTask, which reuses a stored ID or requests a new one, stores it together with the app
 * version code and registers all modules with it. Back on the main thread the task clears the push
 * flag of every account using REST push and restarts the pushers. Per-account flags carry an
 * expiry time, so isRegisteredForPush turns false once that time has passed.
 */
package com.meltarix.portal.k9ui.restmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.BuildConfig;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.service.MailService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meltarix.portal.android.lib.util.UI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class RESTPushRegistrar {

    public static final String GCM_SHARED_PREFS              = "GCMSharedPrefs";

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    public static final long PUSH_REGISTRATION_LIFESPAN      = 7 * 24 * 60L * 60L * 1000L;
    private static final String PROPERTY_SUFFIX_REGISTERED_FOR_PUSH
                                                             = "_PROPERTY_SUFFIX_REGISTERED_FOR_PUSH";
    private static final String PROPERTY_SUFFIX_EXPIRATION_TIME
                                                             = "_PROPERTY_SUFFIX_EXPIRATION_TIME";

    public static final String GCM_PUSH_ID_PREFS = "GCMPushIdPrefs";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Prefix for getCloudMessagingURN; with no valid ID the URN is just this prefix.
     */
    private static final String CLOUD_MESSAGING_URN_SCHEMA   = "urn:c2dm:";

    private static final String GCM_SENDER_ID_WEBDE          = "YOUR_GCM_SENDER_ID_WEBDE";
    private static final String GCM_SENDER_ID_GMXNET          = "YOUR_GCM_SENDER_ID_GMXNET";

    private static final String GCM_SENDER_ID_MAILCOM          = "YOUR_GCM_SENDER_ID_MAILCOM";

    /**
     * Appended after the modules' own sender IDs when requesting a registration.
     */
    private static final String[] GCM_SENDER_IDS = { GCM_SENDER_ID_WEBDE , GCM_SENDER_ID_GMXNET, GCM_SENDER_ID_MAILCOM};

    private RESTPushRegistrar() {}

    public static boolean isCloudMessagingSupportedByDevice(final Context context) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    public static void registerCloudMessaging(final Context context) {
        if (isCloudMessagingSupportedByDevice(context)) {
            final GCMRegisterTask task = new GCMRegisterTask();
            task.execute(context);

        }
    }

    public static boolean isRegisteredForCloudMessaging(final Context context) {
        return !TextUtils.isEmpty(getRegistrationId(context));
    }

    public static String getCloudMessagingURN(final Context context) {
        return CLOUD_MESSAGING_URN_SCHEMA + getRegistrationId(context);
    }

    /**
     * Stores whether push is registered for the given account. The flag is
     * valid for {@link #PUSH_REGISTRATION_LIFESPAN} from now.
     * 
     * @param context
     * @param account
     * @param registered
     */
    public static void setRegisteredForPush(final Context context, final Account account, final boolean registered) {
        // The expiry is renewed on every call, including calls that store false.
        final long expirationTime = System.currentTimeMillis() + PUSH_REGISTRATION_LIFESPAN;
        Timber.d("Setting push registered until: " + UI.formatTime(expirationTime));
        final SharedPreferences.Editor edit = getGCMPreferences(context).edit();
        // Keys are the account UUID plus a suffix, so each account has its own flag and expiry in
        // the shared file.
        edit.putBoolean(account.getUuid() + PROPERTY_SUFFIX_REGISTERED_FOR_PUSH, registered);
        edit.putLong(account.getUuid() + PROPERTY_SUFFIX_EXPIRATION_TIME, expirationTime);
        edit.commit();
    }

    /**
     * @see #setRegisteredForPush(Context, Account, boolean)
     */
    public static boolean isRegisteredForPush(final Context context, final Account account) {
        final SharedPreferences prefs = getGCMPreferences(context);
        boolean registered = prefs.getBoolean(account.getUuid() + PROPERTY_SUFFIX_REGISTERED_FOR_PUSH, false);

        if (registered) {
            final long expirationTime = prefs.getLong(account.getUuid() + PROPERTY_SUFFIX_EXPIRATION_TIME, -1);
            // A missing expiry reads as -1 and counts as expired; a flag set at time T reads false
            // from T plus seven days on.
            if (expirationTime < System.currentTimeMillis()) {
                registered = false;
            }
        }
        return registered;
    }

    public static void clearAllPushRegistrationStates(final Context context) {
        final SharedPreferences.Editor edit = getGCMPreferences(context).edit();
        // Clears only the per-account flags; the registration ID lives in a separate file and
        // survives.
        edit.clear();
        edit.commit();
    }

    private static SharedPreferences getGCMPreferences(final Context context) {
        return context.getSharedPreferences(GCM_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getGCMPushIdPreferences(final Context context) {
        return context.getSharedPreferences(GCM_PUSH_ID_PREFS, Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(final Context context) {
        final SharedPreferences prefs = getGCMPushIdPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Timber.i("Registration not found.");
            return "";
        }
        // A stored registration ID is discarded once the app version changes.
        final int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = BuildConfig.VERSION_CODE;
        if (registeredVersion != currentVersion) {
            Timber.i("App version changed.");
            registrationId = "";
        }

        return registrationId;
    }

    private static void storeRegistrationId(final Context context, final String regId) {
        final SharedPreferences prefs = getGCMPushIdPreferences(context);
        final int appVersion = BuildConfig.VERSION_CODE;
        Timber.i("Saving regId on app version " + appVersion);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // The version code is stored next to the ID so getRegistrationId can detect a version
        // change.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private static class GCMRegisterTask extends AsyncTask<Context, String, Boolean> {

        /**
         * Kept from doInBackground so onPostExecute can use the same context.
         */
        private Context context;

        @Override
        protected Boolean doInBackground(final Context[] params) {
            if (params == null || params.length != 1) {
                // The only false result; a failed registration below still returns true.
                return false;
            }
            context = params[0];
            String registrationId = getRegistrationId(context);

            if (TextUtils.isEmpty(registrationId)) {
                final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                try {
                    registrationId = gcm.register(getGCMSenderIds(context));
                    storeRegistrationId(context, registrationId);
                } catch (final IOException e) {
                    // On failure the ID stays empty, so modules are not registered, but accounts
                    // are still reset afterwards.
                    Timber.e(e, "Error on registering for Push");
                }
            }
            // register all modules for push with the current registration ID
            if (!TextUtils.isEmpty(registrationId)) {
                // Modules receive the ID read back from preferences, the same value just stored or
                // found.
                MailApplication.app.getModulesManager().registerAllModulesForPush(getRegistrationId(context));
            }

            return true;
        }

        private String[] getGCMSenderIds(final Context context) {
            final List<String> moduleSenderIds = MailApplication.app.getModulesManager().getGCMSenderIds(context);
            final List<String> senderIds = new ArrayList<>();
            senderIds.addAll(moduleSenderIds);
            senderIds.addAll(Arrays.asList(GCM_SENDER_IDS));
            // Module sender IDs come first, followed by the three built-in ones.
            return senderIds.toArray(new String[senderIds.size()]);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                for (final Account account : Preferences.getPreferences(context).getAvailableAccounts()) {
                    if (account.isUsingRestPush()) {
                        // Setting false makes every REST-push account count as unregistered, so
                        // the restarted pushers register it again.
                        setRegisteredForPush(context, account, false);
                    }
                }
                MailService.actionRestartPushers(context, null);
            }
        }
    }
}
