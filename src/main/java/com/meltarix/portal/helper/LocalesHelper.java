/*
 * Decides whether a language and country pair forms a German locale: the language must be "de" and
 * the country one of three codes, all compared ignoring case.
 */
package com.meltarix.portal.helper;

import android.text.TextUtils;

public class LocalesHelper {

    private static final String GERMANY = "de";
    private static final String AUSTRIA = "at";
    private static final String SWITZERLAND = "ch";


    private static final String GERMAN_LANGUAGE = "de";


    /**
     * @param language language code e.g. de, en ...
     * @param country ISO 3166 country code e.g. DE, AT ...
     * @return is German locale.
     */
    public static boolean isGermanLocale(String language, String country) {
        boolean result = false;

        // Null or empty input for either argument gives false. Example: ("DE", "at") gives true,
        // while ("de", "") and ("en", "de") give false.
        if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
            if (GERMAN_LANGUAGE.equalsIgnoreCase(language) && isGermanSpeakingCountry(country)) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isGermanSpeakingCountry(String country) {
        return GERMANY.equalsIgnoreCase(country) || SWITZERLAND.equalsIgnoreCase(country)
                || AUSTRIA.equalsIgnoreCase(country);
    }
}
