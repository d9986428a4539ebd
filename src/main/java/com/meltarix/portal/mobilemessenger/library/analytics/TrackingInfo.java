/*
 * Stores tracking attributes of the user in the private SharedPreferences file "tracking_info",
 * checking each value on write. Getters return null, or 0 for the contact count, when nothing was
 * stored. Writes use apply(), which updates the in-memory values at once and saves to disk
 * asynchronously, so reads right after a set see the new value.
 */
package com.meltarix.portal.mobilemessenger.library.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Holds non activity tracking information within one strongly typed class.
 */
public class TrackingInfo {

    /**
     * Exactly two uppercase ASCII letters: "DE" passes, while "de" or "DEU" throws in
     * setCountryCode.
     */
    private static final String PATTERN_COUNTRY_CODE = "^[A-Z]{2}$";
    private static final String FORMAT_LOCALE = "%s-%s";
    private static final String FORMAT_SIGN_UP_DATE = "yyyy-MM-dd";
    static final String KEY_COUNTRY_CODE = "country_code";
    static final String KEY_LOCALE = "locale";
    static final String KEY_NUMBER_OF_CONTACTS = "number_of_contacts";
    static final String KEY_SIGN_UP_DATE = "sign_up_date";
    static final String TRACKING_INFO_PREFS = "tracking_info";
    private SharedPreferences prefs;

    @Inject
    public TrackingInfo(Context context) {
        prefs = context.getSharedPreferences(TRACKING_INFO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @param countryCode Has to be an ISO 3166-1 Alpha-2 code.
     */
    public void setCountryCode(String countryCode) {
        if (countryCode == null || !countryCode.matches(PATTERN_COUNTRY_CODE)) {
            throw new IllegalArgumentException("Expected countryCode in format \"XX\", was: " + countryCode);
        }
        prefs.edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
    }

    public String getCountryCode() {
        return prefs.getString(KEY_COUNTRY_CODE, null);
    }

    /**
     * @param locale Locale stored as a combination of language plus country code.
     */
    public void setLocale(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("locale can't be null!");
        }

        // Joins language and country with '-', e.g. English in US gives "en-US"; a locale without
        // a country gives "en-".
        String localeAsString = String.format(FORMAT_LOCALE, locale.getLanguage(), locale.getCountry());
        prefs.edit().putString(KEY_LOCALE, localeAsString).apply();
    }

    public String getLocale() {
        return prefs.getString(KEY_LOCALE, null);
    }

    public void setNumberOfContacts(int numberOfContacts) {
        if (numberOfContacts < 0) {
            throw new IllegalArgumentException("numberOfContacts cannot be less than 0!");
        }

        prefs.edit().putInt(KEY_NUMBER_OF_CONTACTS, numberOfContacts).apply();
    }

    public int getNumberOfContacts() {
        // A stored count of 0 and a missing value both return 0.
        return prefs.getInt(KEY_NUMBER_OF_CONTACTS, 0);
    }

    public void setSignUpDate(Date signUpDate) {
        if (signUpDate == null) {
            throw new IllegalArgumentException("signUpDate cannot be null!");
        }

        // A new formatter for each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // the date is formatted in the default time zone.
        DateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_SIGN_UP_DATE, Locale.getDefault());
        String formattedDate = simpleDateFormat.format(signUpDate);
        prefs.edit().putString(KEY_SIGN_UP_DATE, formattedDate).apply();
    }

    public String getSignUpDate() {
        return prefs.getString(KEY_SIGN_UP_DATE, null);
    }

    @SuppressWarnings("TypeMayBeWeakened")
    public void clear() {
        // Removes every key in the file, so isEmpty returns true afterwards.
        prefs.edit().clear().apply();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isEmpty() {
        // True only when no key at all is stored; a single stored value of any kind makes it
        // false.
        return prefs.getAll().isEmpty();
    }
}
