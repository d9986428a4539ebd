package com.meltarix.portal.android.lib.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Device metrics helpers.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Converts dp to whole pixels for the context's display density, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
