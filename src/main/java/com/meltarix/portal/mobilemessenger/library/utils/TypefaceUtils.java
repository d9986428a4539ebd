/*
 * Loads fonts from the app's assets "fonts/" folder and keeps each one in a static map keyed by
 * file name, so each font file is read from assets once per process. setTypeface applies a cached
 * font to a TextView through its context's assets.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceUtils {

    private static final Map<String, Typeface> CACHED_FONTS = new HashMap<>();

    private TypefaceUtils() {
    }

    public static Typeface load(final AssetManager assets, final String name) {
        final Typeface typeface;
        // After the first load, later calls with the same name return the same Typeface object; if
        // creation throws, nothing is cached.
        if (!CACHED_FONTS.containsKey(name)) {
            typeface = Typeface.createFromAsset(assets, "fonts/" + name);
            CACHED_FONTS.put(name, typeface);
        } else {
            typeface = CACHED_FONTS.get(name);
        }
        return typeface;
    }

    public static void setTypeface(TextView tv, String fontFile) {
        Context ctx = tv.getContext();
        AssetManager assetManager = ctx.getAssets();
        tv.setTypeface(TypefaceUtils.load(assetManager, fontFile));
    }
}
