package com.melletix.k9.helper;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;

/**
 * Date texts in the user's locale and format settings.
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    /**
     * E.g. "5 minutes ago"; times less than a minute ago read "0 minutes ago".
     */
    public static CharSequence getRelativeTimeSpan(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }
}
