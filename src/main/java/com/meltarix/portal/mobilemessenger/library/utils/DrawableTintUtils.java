/*
 * Tints the image of an ImageView, the background of a View or the icon of a MenuItem, either from
 * a color resource id resolved against a Context or from an already resolved color int; null
 * views, items, contexts or drawables are skipped.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public final class DrawableTintUtils {
    private DrawableTintUtils() {
    }

    public static void tintDrawable(ImageView imageView, @ColorRes int color) {
        if (imageView != null) {
            tintDrawable(imageView.getDrawable(), color, imageView.getContext());
        }
    }

    public static void tintBackground(View view, @ColorRes int color) {
        if (view != null) {
            tintDrawable(view.getBackground(), color, view.getContext());
        }
    }

    public static void tintIcon(Context context, MenuItem item, @ColorRes int color) {
        if (item != null && context != null) {
            tintDrawable(item.getIcon(), color, context);
        }
    }

    private static void tintDrawable(@Nullable Drawable drawable, @ColorRes int color, Context context) {
        if (drawable != null) {
            int colorInt = ContextCompat.getColor(context, color);
            // mutate keeps the filter off other drawables that share this one's constant state,
            // and SRC_IN keeps the drawable's shape while replacing its colors.
            drawable.mutate().setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike the resource-id variants, this returns a wrapped drawable tinted with a color int, or
     * null when icon is null, so callers must use the returned drawable.
     */
    public static Drawable tintDrawable(Drawable icon, @ColorInt int color) {
        Drawable tintIcon = null;

        if (icon != null) {
            Drawable wrappedDrawable = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(wrappedDrawable, color);
            tintIcon = wrappedDrawable;
        }

        return tintIcon;
    }
}
