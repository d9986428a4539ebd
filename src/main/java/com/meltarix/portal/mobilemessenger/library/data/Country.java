/*
 * Describes one country: its code, its dial code (read from JSON field "dial_code" through Gson)
 * and a preferred flag. A display name and icon resource are set after construction. Two
 * comparators order lists of countries, either preferred entries first or by code.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

/**
 * Model class for country settings data
 *
 */

public class Country {
    public final String code;

    @SerializedName("dial_code")
    public final String dialCode;

    public final boolean preferred;

    public Country(final String dialCode, final String code, final boolean preferred) {
        super();
        this.dialCode = dialCode;
        this.code = code;
        this.preferred = preferred;
    }

    /**
     * Not set by the constructor, so these stay null and 0 until the setters are called.
     */
    private String name;
    private int iconRes;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(final int iconRes) {
        this.iconRes = iconRes;
    }

    public static final Comparator<Country> BY_PREFERRED = new Comparator<Country>() {
        @Override
        public int compare(final Country lhs, final Country rhs) {
            // Preferred countries sort before others; equal flags compare as 0, so a stable sort
            // keeps their prior order.
            return lhs.preferred == rhs.preferred ? 0 : lhs.preferred ? -1 : 1;
        }
    };

    public static final Comparator<Country> BY_CODE_ALPHABETICAL = new Comparator<Country>() {
        @Override
        public int compare(final Country lhs, final Country rhs) {
            // Uses String.compareTo on the code, which is case-sensitive and needs a non-null code
            // on both sides.
            return lhs.code.compareTo(rhs.code);
        }

    };
}
