package com.meltarix.portal.mobilemessenger.gateway.contacts;

import android.content.Context;

/** Abstracts implementations for determining the user country. */
public interface UserCountryDetector {

    /** Get the user country code, e.g. "DE". */
    String getUserCountry(final Context context);
}
