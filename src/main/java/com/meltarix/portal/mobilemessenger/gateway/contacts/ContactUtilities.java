/*
 * Phone-number helpers built on libphonenumber, plus a builder for an add-contact intent.
 * Address-book numbers are parsed against a region chosen by getLocale. That parsed number is used
 * both to test for mobile types and to format in E.164. getLocale keeps its choice in a static
 * field shared by all callers, so an earlier call's country affects later calls that pass no code.
 * getE164FormattedMobileNumber instead parses without any region.
 */
package com.meltarix.portal.mobilemessenger.gateway.contacts;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.meltarix.portal.mobilemessenger.data.Profile;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ContactUtilities {
    private static final String LOGTAG = ContactUtilities.class.getSimpleName();

    public static final String DEFAULT_LOCALE = "DE";

    /**
     * Holds the last chosen country exactly as given, not upper-cased. getLocale upper-cases only
     * its return value.
     */
    protected static String locale;

    /**
     * A non-empty argument always replaces the stored value, and otherwise the stored value is
     * kept. Only when nothing is stored is the device configuration's country used, and after that
     * "DE". Example: getLocale(ctx, "at") stores "at" and returns "AT", and a following
     * getLocale(ctx, null) returns "AT" without reading the configuration.
     */
    public static String getLocale(final Context context, final String userCountryCode) {
        if (!TextUtils.isEmpty(userCountryCode)) {
            locale = userCountryCode;
        }
        if (TextUtils.isEmpty(locale)) {
            locale = context.getResources().getConfiguration().locale.getCountry();
        }
        if (TextUtils.isEmpty(locale)) {
            locale = DEFAULT_LOCALE;
        }
        return locale.toUpperCase();
    }

    /**
     * Scans all available locales and returns the first whose country equals countryCode exactly,
     * case-sensitive. Returns null when none matches, and countryCode must be non-null.
     */
    public static Locale getCountryCodeLocale(final String countryCode) {
        for (final Locale location : Locale.getAvailableLocales()) {
            if (countryCode.equals(location.getCountry())) {
                return location;
            }
        }
        return null;
    }

    /**
     * With a null region, libphonenumber parses only numbers in international form starting with
     * "+". Other numbers throw, are logged and give null. A result is returned only for a valid
     * number of mobile or fixed-line-or-mobile type.
     */
    public static String getE164FormattedMobileNumber(final String phoneNumber) {
        String e164Number = null;
        Phonenumber.PhoneNumber parsedNumber;
        PhoneNumberUtil.PhoneNumberType numberType;
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        boolean isMobile = false;

        try {
            parsedNumber = phoneNumberUtil.parse(phoneNumber, null);
            numberType = phoneNumberUtil.getNumberType(parsedNumber);
            isMobile = numberType == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;

            if (phoneNumberUtil.isValidNumber(parsedNumber) && isMobile) {
                e164Number = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }

        } catch (NumberParseException e) {
            Log.e(LOGTAG, e.getLocalizedMessage());
        }

        return e164Number;
    }

    /**
     * Returns null when parsing fails and the E.164 form otherwise, e.g. "0151 2345678" with
     * region DE gives "+491512345678". No validity or type check is made here, so
     * AndroidAddressBookContact checks the mobile type first.
     */
    public static String sanitizePhone(final String number, final Context context, final String userCountryCode) {
        final Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(context, number, userCountryCode);
        String result = null;
        if (phoneNumber != null) {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            result = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        return result;
    }

    /**
     * Parse failures are logged and turned into null, which both callers treat as a rejection.
     */
    private static Phonenumber.PhoneNumber parsePhoneNumber(final Context context, final String number, final String userCountryCode) {
        final String locale = getLocale(context, userCountryCode);
        Phonenumber.PhoneNumber phoneNumber = null;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {
            phoneNumber = phoneNumberUtil.parse(number, locale);
        } catch (NumberParseException e) {
            Log.e(LOGTAG, e.getLocalizedMessage());
        }

        return phoneNumber;
    }

    /**
     * Both MOBILE and FIXED_LINE_OR_MOBILE count as mobile. An unparseable number returns false.
     */
    public static boolean isMobilePhoneNumber(final Context context, final String number, final String userCountryCode) {
        final Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(context, number, userCountryCode);
        boolean result = false;
        if (phoneNumber != null) {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            final PhoneNumberUtil.PhoneNumberType numberType = phoneNumberUtil.getNumberType(phoneNumber);
            result = numberType == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
        }
        return result;
    }

    /**
     * Builds an insert intent prefilled with the profile's nickname and phone, with the phone
     * typed as mobile. The caller must start the intent.
     */
    public static Intent createAddContactIntent(final Profile profile) {

        Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, profile.getNickname());
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, profile.getPhone());
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

        return addContactIntent;
    }

}
