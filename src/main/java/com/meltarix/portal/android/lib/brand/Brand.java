package com.meltarix.portal.android.lib.brand;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Integer constants stand in for an enum. Values must stay distinct, because they are compared by
 * value and kept in the BrandType set.
 */
public class Brand {

    /**
     * GMX brand identifier.
     */
    public static final int GMX = 0;
    /**
     * WEB.DE brand identifier.
     */
    public static final int WEB_DE = 1;
    /**
     * MAIL.COM brand identifier.
     */
    public static final int MAIL_COM = 2;
    /**
     * 1&1 brand identifier.
     */
    public static final int ONE_AND_ONE = 3;
    /**
     * Unknown brand identifier.
     */
    public static final int UNKNOWN = 4;
    /**
     * GMX brand identifier for GMX.net apps
     */
    public static final int GMX_NET = 5;
    /**
     * GMX brand identifier for GMX.com apps
     */
    public static final int GMX_COM = 6;

    /**
     * Defines the type for brand identification values.
     */
    @IntDef({WEB_DE, GMX, GMX_NET, GMX_COM, MAIL_COM, ONE_AND_ONE, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BrandType {
    }

    /**
     * Returns a human readable name for the given {@value BrandType}.
     *
     * @param brandId the id to get the name for.
     *
     * @return the name of the {@value BrandType}
     */
    public static String getName(@BrandType final int brandId) {
        // GMX_NET and GMX_COM share the name "GMX". Any int outside the named constants, including
        // UNKNOWN, yields "UNKNOWN".
        String name;
        switch (brandId) {
            case GMX_COM:
            case GMX_NET:
            case GMX:
                name = "GMX";
                break;
            case WEB_DE:
                name = "WEB_DE";
                break;
            case MAIL_COM:
                name = "MAIL_COM";
                break;
            case ONE_AND_ONE:
                name = "ONE_AND_ONE";
                break;
            default:
                name = "UNKNOWN";
        }
        return name;
    }
}
