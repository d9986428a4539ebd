package com.meltarix.portal.android.lib.brand;

import android.app.Application;

public class BrandHelper {

    /**
     * Package name of the GMX Mail-App
     */
    public static final String PACKAGE_MAIL_GMX = "de.gmx.mobile.android.mail";

    /**
     * Package name of the GMX Photo-App
     */
    public static final String PACKAGE_PHOTO_GMX = "com.meltarix.portal.android.photo.gmx";

    /**
     * Package name of the GMX Storage-App
     */
    public static final String PACKAGE_STORAGE_GMX = "com.meltarix.portal.android.onlinestorage.gmx";

    /**
     * Package name of the GMX SMS-App
     */
    public static final String PACKAGE_SMS_GMX = "de.gmx.mobile.android.sms";

    /**
     * Package name of the Web.de Mail-App
     */
    public static final String PACKAGE_MAIL_WEB_DE = "de.web.mobile.android.mail";

    /**
     * Package name of the Web.de Photo-App
     */
    public static final String PACKAGE_PHOTO_WEB_DE = "com.meltarix.portal.android.photo.webde";

    /**
     * Package name of the Web.de Storage-App
     */
    public static final String PACKAGE_STORAGE_WEB_DE = "com.meltarix.portal.android.onlinestorage.webde";

    /**
     * Package name of the Web.de SMS-App
     */
    public static final String PACKAGE_SMS_WEB_DE = "de.web.mobile.android.sms";

    /**
     * Package name of the 1&1 Mail-App
     */
    public static final String PACKAGE_MAIL_ONE_AND_ONE = "de.eue.mobile.android.mail";

    /**
     * Package name of the 1&1 Photo-App
     */
    public static final String PACKAGE_PHOTO_ONE_AND_ONE = "com.meltarix.portal.android.photo.eue";

    /**
     * Package name of the Mail.com Mail-App
     */
    public static final String PACKAGE_MAIL_MAIL_COM = "com.mail.mobile.android.mail";

    /**
     * All apps that belongs to GMX.
     */
    private static final String[] APPS_GMX = new String[]{
            PACKAGE_MAIL_GMX,
            PACKAGE_PHOTO_GMX,
            PACKAGE_STORAGE_GMX
    };

    /**
     * All apps that belongs to Web.de.
     */
    private static final String[] APPS_WEB_DE = new String[]{
            PACKAGE_MAIL_WEB_DE,
            PACKAGE_PHOTO_WEB_DE,
            PACKAGE_STORAGE_WEB_DE
    };

    /**
     * All apps that belongs to Mail.com.
     */
    private static final String[] APPS_MAIL_COM = new String[]{
            PACKAGE_MAIL_MAIL_COM
    };

    /**
     * All apps that belongs to 1&1.
     */
    private static final String[] APPS_ONE_AND_ONE = new String[]{
            PACKAGE_MAIL_ONE_AND_ONE,
            PACKAGE_PHOTO_ONE_AND_ONE
    };

    /**
     * All apps that can handle email.
     */
    private static final String[] MAIL_APPS = new String[]{
            PACKAGE_MAIL_GMX,
            PACKAGE_MAIL_WEB_DE,
            PACKAGE_MAIL_MAIL_COM,
            PACKAGE_MAIL_ONE_AND_ONE
    };

    /**
     * All apps that can handle photos.
     */
    private static final String[] PHOTO_APPS = new String[]{
            PACKAGE_PHOTO_GMX,
            PACKAGE_PHOTO_WEB_DE,
            PACKAGE_PHOTO_ONE_AND_ONE
    };

    /**
     * All apps that can handle the online storage.
     */
    private static final String[] STORAGE_APPS = new String[]{
            PACKAGE_STORAGE_GMX,
            PACKAGE_STORAGE_WEB_DE,
    };

    /**
     * Detect brand from given application.
     *
     * @param application the Application to get the package name from.
     *
     * @return the detected brand.
     */
    public static @Brand.BrandType int detectBrand(final Application application) {
        // Uses the running app's own package name, so the result depends on which brand's
        // application ID the build was made with.
        return detectBrand(application.getPackageName());
    }

    /**
     * Detects the brand for a given application package name.
     *
     * @param packageName the package name as produced by PackageManager.
     *
     * @return the detected brand.
     */
    public static @Brand.BrandType int detectBrand(final String packageName) {
        // The arrays are checked in this order and the first match wins, so a package listed for
        // two brands resolves to the earlier one. This never returns GMX_NET or GMX_COM. SMS
        // packages are in no array, so they yield UNKNOWN.
        int brand;

        if (isPackageInArray(packageName, APPS_GMX)) {
            brand = Brand.GMX;
        } else if (isPackageInArray(packageName, APPS_WEB_DE)) {
            brand = Brand.WEB_DE;
        } else if (isPackageInArray(packageName, APPS_MAIL_COM)) {
            brand = Brand.MAIL_COM;
        } else if (isPackageInArray(packageName, APPS_ONE_AND_ONE)) {
            brand = Brand.ONE_AND_ONE;
        } else {
            brand = Brand.UNKNOWN;
        }

        return brand;
    }

    /**
     * Returns null for MAIL_COM, UNKNOWN, GMX_NET and GMX_COM, which have no photo app here.
     * Callers must handle null.
     */
    public static String getPhotoApp(@Brand.BrandType final int brandId) {
        String packageName = null;
        switch (brandId) {
            case Brand.GMX:
                packageName = PACKAGE_PHOTO_GMX;
                break;
            case Brand.WEB_DE:
                packageName = PACKAGE_PHOTO_WEB_DE;
                break;
            case Brand.ONE_AND_ONE:
                packageName = PACKAGE_PHOTO_ONE_AND_ONE;
                break;
            default:
                break;
        }
        return packageName;
    }

    /**
     * Only GMX and WEB_DE have a storage app. Every other brand id returns null.
     */
    public static String getStorageApp(@Brand.BrandType final int brandId) {
        String packageName = null;
        switch (brandId) {
            case Brand.GMX:
                packageName = PACKAGE_STORAGE_GMX;
                break;
            case Brand.WEB_DE:
                packageName = PACKAGE_STORAGE_WEB_DE;
                break;
            default:
                break;
        }
        return packageName;
    }


    /**
     * Checks if a package's name is in the given array.
     *
     * @param packageName the package name to look for.
     * @param packageArray the array to search in.
     *
     * @return true if packageName is in the array, false otherwise.
     */
    public static boolean isPackageInArray(final String packageName, final String[] packageArray) {
        // Matching ignores case. A null packageName never matches, so the result is false. An
        // empty array also gives false.
        boolean isInArray = false;
        for (String brandPackageName : packageArray) {
            if (brandPackageName.equalsIgnoreCase(packageName)) {
                isInArray = true;
                break;
            }
        }
        return isInArray;
    }

    /**
     * Returns an array containing all apps from the brand supplied.
     *
     * @param brandId the brand for which to return the apps.
     *
     * @return the brand's apps as array.
     */
    public static String[] getBrandApps(@Brand.BrandType final int brandId) {
        // Returns the shared static array itself, not a copy, so callers must not modify it.
        // Brands without an entry get a new empty array rather than null.
        final String[] apps;
        switch (brandId) {
            case Brand.GMX:
                apps = APPS_GMX;
                break;
            case Brand.WEB_DE:
                apps = APPS_WEB_DE;
                break;
            case Brand.ONE_AND_ONE:
                apps = APPS_ONE_AND_ONE;
                break;
            case Brand.MAIL_COM:
                apps = APPS_MAIL_COM;
                break;
            default:
                apps = new String[0];
                break;
        }
        return apps;
    }

    /**
     * Returns weight of the app with given package name for sorting.
     *
     * @param packageName the apps package name.
     *
     * @return weight for sorting.
     */
    public static int getAppWeightForSorting(final String packageName) {
        // Mail apps sort heaviest (10), then photo (5), then storage (1). Any other package,
        // including the SMS apps, gets 0.
        int weight = 0;
        if (isPackageInArray(packageName, BrandHelper.MAIL_APPS)) {
            weight = 10;
        } else if (isPackageInArray(packageName, BrandHelper.PHOTO_APPS)) {
            weight = 5;
        } else if (isPackageInArray(packageName, BrandHelper.STORAGE_APPS)) {
            weight = 1;
        }
        return weight;
    }

}
