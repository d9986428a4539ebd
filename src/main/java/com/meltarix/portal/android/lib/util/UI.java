/*
 * Wraps common view chores: hiding or toggling the soft keyboard through the InputMethodManager
 * system service, setting a sans-serif typeface, reading one color or pixel size from a theme
 * attribute, and formatting a timestamp. The keyboard overloads chain: the Activity form finds the
 * focused view and hands it to the Context-and-View form, which does nothing on null input.
 */
package com.meltarix.portal.android.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * View and keyboard helpers.
 */
public final class UI {

    private UI() {
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        // With no activity or no focused view there is no window token to close the keyboard from,
        // so nothing happens.
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            hideSoftwareKeyboard(activity, focus);
        }
    }

    public static void hideSoftwareKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void toggleSoftwareKeyboard(Context context) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown;
            // SHOW_FORCED keeps it open until it is hidden explicitly.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Medium weight for titles, regular otherwise, from the system sans-serif family.
     */
    public static void setCustomFont(Context context, TextView textView, boolean bold) {
        textView.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    }

    public static int getColorFromAttribute(Context context, int attr) {
        // The styled-attributes array must be recycled, so the finally block does it even if
        // reading fails; an attribute the theme does not define yields 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int getSizeFromAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Uses the default locale and time zone, so the same millis print differently on devices set
     * up differently.
     */
    public static String formatTime(long millis) {
        return DateFormat.getDateTimeInstance().format(new Date(millis));
    }
}
