/*
 * Reports the user country through ContactUtilities.getLocale without an override: the stored
 * code, else the device country, else "DE".
 */
package com.meltarix.portal.mobilemessenger.gateway.contacts;

import android.content.Context;

public class LocaleUserCountryDetector implements UserCountryDetector {
    @Override
    public String getUserCountry(final Context context) {
        return ContactUtilities.getLocale(context, null);
    }
}
