package com.meltarix.portal.k9ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.k9ui.restmail.RESTManager;
import com.meltarix.portal.k9ui.restmail.RESTStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * <p>The MobstatManager is used to track upsells.
 * Before you use the MobstatManager you have to call updateAccountUUID.</p>
 *
 * @deprecated
 */
@Deprecated
public class MobstatManager {
    /**
     * Preferences key suffix for the time of the last check.
     */
    private static final String PREFS_LASTCHECKED = ".lastchecked";
    /**
     * Mobstat uuids cached per account uuid.
     */
    private static final Map<String, String> cachedMobstatUUIDs = new HashMap<>();

    /**
     * Default c-tor.
     */
    private MobstatManager() {
    }



    /**
     * <strong>Call this on user login!</strong>
     * You need to successfully login into the postbox account in order to track mobstat calls.
     * <p>
     * updateAccountUUID - You need to do this once you successfully logged in to the postbox account.
     * <p>
     * getMobstatUUID - You need to provide a valid account uuid and you will get back the mobstat account token
     * you need for all tracking calls.
     *
     * @param loginLogic LoginLogic to retrieve the mobstat data.
     * @param account    Account account uuid which is used as part of the key.
     */
    public static void updateAccountUUID(final LoginLogic loginLogic, final Account account) throws JSONException {
        // Same manager selection as MobsiManager.updateDemographicData: the account's RESTStore
        // manager, otherwise a temporary one.
        RESTManager restMgr = null;
        try {
            if (account.getRemoteStore() instanceof RESTStore) {
                restMgr = ((RESTStore) account.getRemoteStore()).getRESTManager();
            }
        } catch (MessagingException e) {
            Timber.e(e, "Error while updating account UUID when getting the RESTStore");
        }

        if (restMgr == null) {
            restMgr = new RESTManager(loginLogic, account);
        }
        if (loginLogic.getPacs() != null) {
            try {
                String uriString = loginLogic.getPacs().getMobstatUserDataURI();

                final JSONObject jresponse = restMgr.doRequest(uriString, null, "application/json").getJsonObject();
                // getString throws JSONException if "key" is absent; it propagates to the caller
                // and nothing is stored.
                final String mobstatUUID = jresponse.getString("key");
                setMobstatUUID(account.getUuid(), mobstatUUID);
            } catch (IOException e) {
                Timber.e(e, "No Mobstat Base-URI! Can't fetch Mobstat Account UUID");
            }
        }
    }

    /**
     * A null mobstatUUID is ignored, leaving any earlier value in cache and preferences.
     */
    public static void setMobstatUUID(String accountUuid, String mobstatUUID) {
        Timber.d("setMobstatUUID(" + accountUuid + ", " + mobstatUUID + ")");
        if (mobstatUUID != null) {
            cachedMobstatUUIDs.put(accountUuid, mobstatUUID);
            final SharedPreferences prefs = MailApplication.app.getSharedPreferences("AndroidMail.Mobstat", Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(accountUuid, mobstatUUID);
            prefsEditor.putLong(accountUuid + PREFS_LASTCHECKED, System.currentTimeMillis());
            // commit() writes synchronously, unlike the apply() used in MobsiManager.
            prefsEditor.commit();
        }
    }

    /**
     * Tracks down any mobstat account uuid for the given account uuid.
     * You can then access the key to invoke actions on mobstat for that account.
     *
     * @param uuid account uuid
     * @return associated uuid string to be used to track actions.
     * @deprecated
     */
    @Deprecated
    public static String getMobstatUUID(String uuid) {
        String mobstatUUID;
        // containsKey is true even for a cached null, so a miss is remembered and preferences are
        // not reread until setMobstatUUID stores a value.
        if (!cachedMobstatUUIDs.containsKey(uuid)) {
            SharedPreferences prefs = MailApplication.app.getSharedPreferences("AndroidMail.Mobstat", Context.MODE_PRIVATE);
            mobstatUUID = prefs.getString(uuid, null);
            Timber.d("getMobstatUUID(" + uuid + ")=" + mobstatUUID);
            cachedMobstatUUIDs.put(uuid, mobstatUUID);
        } else {
            mobstatUUID = cachedMobstatUUIDs.get(uuid);
            Timber.d("getMobstatUUID(" + uuid + ") cached=" + mobstatUUID);
        }

        return mobstatUUID;
    }
}
