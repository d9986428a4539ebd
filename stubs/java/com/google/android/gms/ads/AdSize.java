// Stand-in for Play services' AdSize (com.google.android.gms:play-services-ads, not on Maven Central).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

/**
 * A banner size; SMART_BANNER is full width and 50 dp high.
 */
public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics()));
    }
}
