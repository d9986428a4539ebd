/*
 * Fetches one account's profile data from a REST endpoint and a targeting string from a configured
 * URL. Both are cached in one private preferences file shared by all accounts, where each key is
 * the account uuid followed by a field suffix, and getters read them back with fallback defaults.
 * updateDemographicData reads the optional details, address and contact blocks, writes each field
 * present plus a last-checked time, and saves them in one batched apply. updateProfileTargeting
 * needs the hashed id that updateDemographicData stores; until that id exists it does nothing.
 */
package com.meltarix.portal.k9ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.util.Gender;
import com.meltarix.portal.k9ui.restmail.RESTManager;
import com.meltarix.portal.k9ui.restmail.RESTStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The MobsiManager is used to store the user's demographic data.
 * You get a Manager Instance per account.
 * The information is cached.
 * In addition to that this class manages the profile targeting information.
 */

public class MobsiManager {

    /**
     * T and Z are quoted, so both must appear literally and the Z is not read as a zone;
     * getBirthdate sets UTC on the parser for that reason.
     */
    private static final String BIRTHDAY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Every account writes to this one file, so the uuid prefix on each key is the only thing that
     * keeps one account's values apart from another's.
     */
    public static final String MOBSI_PREFERENCES = "AndroidMail.MobSi";
    private static final String PREFS_AGE = "age";
    private static final String PREFS_COUNTRYISO = "countryIso";
    private static final String PREFS_ZIPCODE = "zipcode";
    /**
     * Only this suffix starts with a dot, giving keys like uuid + ".lastchecked", while the others
     * join directly, as in uuid + "age". Both update methods write it, so it holds the time of
     * whichever ran last.
     */
    private static final String PREFS_LASTCHECKED = ".lastchecked";
    /**
     * The enum ordinal is stored, so reordering the Gender constants changes what earlier saved
     * values mean.
     */
    private static final String PREFS_GENDER_ENUM = "gender_int";
    private static final String PREFS_BIRTHDATE = "birthdate";
    private static final String PREFS_FIRSTNAME = "firstName";
    private static final String PREFS_LASTNAME = "lastName";
    private static final String PREFS_HASHED_UAS_ACCOUNT_ID = "hashedUasAccountId";
    private static final String PREFS_ADITION_TARGETING = "aditionTargeting";

    /**
     * JSON field names in the backend response; each block and each field inside it is optional.
     */
    private static final String MOBSI_DETAILS_BLOCK_KEY = "details";
    private static final String MOBSI_DETAILS_AGE_KEY = "age";
    private static final String MOBSI_DETAILS_BIRTHDATE_KEY = "birthDate";
    private static final String MOBIS_DETAILS_HASHED_UAS_ACCOUNT_ID_KEY = "hashedUasAccountId";
    private static final String MOBSI_ADDRESS_BLOCK_KEY = "address";
    private static final String MOBSI_ADDRESS_ZIP_CODE_KEY = "zipCode";
    private static final String MOBSI_ADDRESS_COUNTRY_ISO_KEY = "countryIso";
    private static final String MOBSI_CONTACT_BLOCK_KEY = "contact";
    private static final String MOBSI_CONTACT_GENDER_KEY = "gender";
    private static final String MOBSI_CONTACT_FIRST_NAME_KEY = "firstName";
    private static final String MOBSI_CONTACT_LAST_NAME_KEY = "lastName";

    /**
     * Prefix of every preferences key this instance reads or writes.
     */
    private final String accountUuid;
    private final Context context;

    /**
    * Constructor
    */
    public MobsiManager(final Account acc) {
        accountUuid = acc.getUuid();
        // Taken from the global application object, so MailApplication.app must already be set
        // when either constructor runs.
        context = MailApplication.app.getApplicationContext();
    }

    /**
     * Constructor
     */
    public MobsiManager(final String accountUuid) {
        this.accountUuid = accountUuid;
        context = MailApplication.app.getApplicationContext();
    }
    /**
     * We cache the demographic data from Mobsi.
     * This function sends a request to the backend api in order to get the
     * demographic data from Mobsi.
     */
    public void updateDemographicData(final Account account, final LoginLogic loginLogic) throws JSONException {
        // The manager of an existing REST store is preferred; a MessagingException while reading
        // the store is only logged, and the code falls through to the temporary manager below.
        RESTManager restMgr = null;
        try {
            if (account.getRemoteStore() instanceof RESTStore) {
                restMgr = ((RESTStore) account.getRemoteStore()).getRESTManager();
            }
        } catch (MessagingException e) {
            Timber.d(e, "Error during updateDemographicData - getRESTManager");
        }

        if (restMgr == null) {
            //we don't have a store so we create a new temporary RESTManager
            restMgr = new RESTManager(loginLogic, account);
        }

        //getPacs could also be null
        if (loginLogic.getPacs() != null) {
            // Without PACS data nothing is requested and the last-checked time is left unchanged.
            try {
                String uriString = loginLogic.getPacs().getMobsiBaseURI();

                // An IOException from the request is caught below and logged. A JSONException
                // thrown while reading the response reaches the caller before apply runs, so none
                // of the values collected in the editor are saved.
                final JSONObject jresponse = restMgr.doRequest(uriString, null, "application/json")
                        .getJsonObject();
                final SharedPreferences.Editor prefsEditor = context
                        .getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE)
                        .edit();

                // Each field is written only when present; a missing field is not cleared, so its
                // older cached value is still returned by the getter.
                if (jresponse.has(MOBSI_DETAILS_BLOCK_KEY)) {
                    if (jresponse.getJSONObject(MOBSI_DETAILS_BLOCK_KEY).has(MOBSI_DETAILS_AGE_KEY)) {
                        // A value that cannot be read as an int throws JSONException and aborts
                        // the whole update.
                        int age = jresponse.getJSONObject(MOBSI_DETAILS_BLOCK_KEY).getInt(MOBSI_DETAILS_AGE_KEY);
                        storeAge(prefsEditor, age);
                    }

                    if (jresponse.getJSONObject(MOBSI_DETAILS_BLOCK_KEY).has(MOBSI_DETAILS_BIRTHDATE_KEY)) {
                        // Kept as the raw string; parsing into a Date happens in getBirthdate.
                        String birthdate = jresponse.getJSONObject(MOBSI_DETAILS_BLOCK_KEY).getString(MOBSI_DETAILS_BIRTHDATE_KEY);
                        storeBirthdate(prefsEditor, birthdate);
                    }

                    if (jresponse.getJSONObject(MOBSI_DETAILS_BLOCK_KEY).has(MOBIS_DETAILS_HASHED_UAS_ACCOUNT_ID_KEY)) {
                        String hashedUasAccountId = jresponse.getJSONObject(MOBSI_DETAILS_BLOCK_KEY).getString(MOBIS_DETAILS_HASHED_UAS_ACCOUNT_ID_KEY);
                        storeHashedAccountId(prefsEditor, hashedUasAccountId);
                    }
                }

                // The address block is checked separately for each field, so a zip code without a
                // country code still gets stored.
                if (jresponse.has(MOBSI_ADDRESS_BLOCK_KEY) && jresponse.getJSONObject(MOBSI_ADDRESS_BLOCK_KEY).has(MOBSI_ADDRESS_ZIP_CODE_KEY)) {
                    String zipCode = jresponse.getJSONObject(MOBSI_ADDRESS_BLOCK_KEY).getString(MOBSI_ADDRESS_ZIP_CODE_KEY);
                    storeZipcode(prefsEditor, zipCode);
                }

                if (jresponse.has(MOBSI_ADDRESS_BLOCK_KEY) && jresponse.getJSONObject(MOBSI_ADDRESS_BLOCK_KEY).has(MOBSI_ADDRESS_COUNTRY_ISO_KEY)) {
                    String countryIso = jresponse.getJSONObject(MOBSI_ADDRESS_BLOCK_KEY).getString(MOBSI_ADDRESS_COUNTRY_ISO_KEY);
                    storeCountryISO(prefsEditor, countryIso);
                }

                if (jresponse.has(MOBSI_CONTACT_BLOCK_KEY)) {
                    JSONObject contactBlock = jresponse.getJSONObject(MOBSI_CONTACT_BLOCK_KEY);
                    if (contactBlock.has(MOBSI_CONTACT_GENDER_KEY)) {
                        String gender = contactBlock.getString(MOBSI_CONTACT_GENDER_KEY);
                        // Mapped to a Gender constant before storing, not saved as text.
                        storeGender(prefsEditor, gender);
                    }
                    if (contactBlock.has(MOBSI_CONTACT_FIRST_NAME_KEY)) {
                        String firstName = contactBlock.getString(MOBSI_CONTACT_FIRST_NAME_KEY);
                        storeFirstName(prefsEditor, firstName);
                    }
                    if (contactBlock.has(MOBSI_CONTACT_LAST_NAME_KEY)) {
                        String lastName = contactBlock.getString(MOBSI_CONTACT_LAST_NAME_KEY);
                        storeLastName(prefsEditor, lastName);
                    }
                }

                prefsEditor.putLong(accountUuid + PREFS_LASTCHECKED, System.currentTimeMillis());
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so getters called right after see the new values.
                prefsEditor.apply();

            } catch (IOException e) {
                Timber.e(e, "No MobSi Base-URI! Can't fetch MobSi details");
            }
        }
    }

    public void updateProfileTargeting() {

        String mobSiHashedUasAccountId = getHashedAccountId();
        // getHashedAccountId returns "" when no id is cached, so no request is made before
        // demographic data has been fetched.
        if (!TextUtils.isEmpty(mobSiHashedUasAccountId)) {
            HttpURLConnection urlConnection = null;
            try {
                // The hashed id is passed as the format argument of the string resource to build
                // the request URL.
                String profileTargetingUrl = context.getString(R.string.profile_targeting_server, mobSiHashedUasAccountId);
                URL url = new URL(profileTargetingUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Reads the whole response body into one string, which is cached as it is without
                // parsing.
                String targetingResponse = IOUtils.toString(urlConnection.getInputStream());
                Timber.d("Profile targetingResponse: " + targetingResponse);
                storeProfileTargeting(targetingResponse);
            } catch (IOException e) {
                // On failure nothing is stored, so the previous targeting string stays in the
                // cache.
                Timber.e(e, "Error on receiving rofile targeting");
            } finally {
                // Runs on both success and failure, releasing the connection either way.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    private void storeProfileTargeting(String profileTargeting) {
        if (profileTargeting != null) {
            final SharedPreferences.Editor prefsEditor = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE).edit();
            prefsEditor.putString(accountUuid + PREFS_ADITION_TARGETING, profileTargeting);
            // Shares the last-checked key with updateDemographicData, so this write overwrites
            // that method's timestamp.
            prefsEditor.putLong(accountUuid + PREFS_LASTCHECKED, System.currentTimeMillis());
            prefsEditor.apply();
        }
    }

    private void storeZipcode(SharedPreferences.Editor editor, String zipCode) {
        // A null zip code leaves any earlier stored value in place.
        if (zipCode != null) {
            editor.putString(accountUuid + PREFS_ZIPCODE, zipCode);
        }
    }

    private void storeCountryISO(SharedPreferences.Editor editor, String isoCode) {
        if (isoCode != null) {
            editor.putString(accountUuid + PREFS_COUNTRYISO, isoCode);
        }
    }

    private void storeAge(SharedPreferences.Editor editor, int age) {
        editor.putInt(accountUuid + PREFS_AGE, age);
    }

    private void storeHashedAccountId(SharedPreferences.Editor editor, String hashedAccountId) {
        editor.putString(accountUuid + PREFS_HASHED_UAS_ACCOUNT_ID, hashedAccountId);
    }

    private void storeBirthdate(SharedPreferences.Editor editor, String birthdate) {
        editor.putString(accountUuid + PREFS_BIRTHDATE, birthdate);
    }

    /**
     * Matching is exact and case-sensitive: "MALE" gives Gender.MALE, but "male" or any other text
     * gives Gender.UNKNOWN.
     */
    private void storeGender(SharedPreferences.Editor editor, String genderString) {
        final Gender gender;
        switch (genderString) {
            case "MALE":
                gender = Gender.MALE;
                break;
            case "FEMALE":
                gender = Gender.FEMALE;
                break;
            default:
                gender = Gender.UNKNOWN;
        }
        editor.putInt(accountUuid + PREFS_GENDER_ENUM, gender.ordinal());
    }

    private void storeFirstName(SharedPreferences.Editor editor, String firstname) {
        editor.putString(accountUuid + PREFS_FIRSTNAME, firstname);
    }

    private void storeLastName(SharedPreferences.Editor editor, String lastname) {
        editor.putString(accountUuid + PREFS_LASTNAME, lastname);
    }

    public String getProfileTargeting() {
        SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
        // Returns "" when targeting was never fetched.
        return sp.getString(accountUuid + PREFS_ADITION_TARGETING, "");
    }

    public String getZipCode() {
        SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
        // Falls back to "_" rather than "" when no zip code is stored; getCountryIso below does
        // the same.
        return sp.getString(accountUuid + PREFS_ZIPCODE, "_");
    }

    public String getCountryIso() {
        SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(accountUuid + PREFS_COUNTRYISO, "_");
    }

    public int getAge() {
        SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
        // -1 means no age has been stored.
        return sp.getInt(accountUuid + PREFS_AGE, -1);
    }

    public Date getBirthdate() {
        //"2000-02-01T00:00:00.08Z"
        //or
        //"2063-04-05T00:00:00.000Z"
        Date date;
        try {
            SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
            // With nothing stored the empty default cannot be parsed, so the method logs and
            // returns null.
            String birthdate = sp.getString(accountUuid + PREFS_BIRTHDATE, "");
            SimpleDateFormat isoDateFormat = new SimpleDateFormat(BIRTHDAY_DATE_FORMAT, Locale.US);
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // "2063-04-05T00:00:00.000Z" gives midnight UTC on that date. parse(String) reads from
            // the start of the text and may ignore trailing characters.
            date = isoDateFormat.parse(birthdate);

        } catch (ParseException e) {
            Timber.d(e, "getMobSiBirthdate() - could not parse Birthdate, returning null");
            date = null;
        }

        return date;
    }

    public Gender getGender() {
        SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
        // With nothing stored, index 0 is used, giving the first constant declared in Gender.
        int gender = sp.getInt(accountUuid + PREFS_GENDER_ENUM, 0);

        // The stored int is used directly as an index into Gender.values().
        return Gender.values()[gender];
    }

    public String getFirstName() {
        SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(accountUuid + PREFS_FIRSTNAME, "");
    }

    public String getLastName() {
        SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(accountUuid + PREFS_LASTNAME, "");
    }

    public String getHashedAccountId() {
        SharedPreferences sp = context.getSharedPreferences(MOBSI_PREFERENCES, Context.MODE_PRIVATE);
        // An empty result means no hashed id has been stored yet, and updateProfileTargeting does
        // nothing in that case.
        return sp.getString(accountUuid + PREFS_HASHED_UAS_ACCOUNT_ID, "");
    }
}
