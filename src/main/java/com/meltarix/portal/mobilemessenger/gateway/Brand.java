/*
 * Maps each brand to the value sent to the backend and back again. NONE and UNKNOWN carry no
 * value.
 */
package com.meltarix.portal.mobilemessenger.gateway;

/**
 * Brand parameter to be included when calling backend APIs.
 */
public enum Brand {
    /** No brand parameter. */
    NONE(null),
    GMX("gmx"),
    WEB_DE("webde"),
    MAIL_COM("mailcom"),
    /** Unknown brand */
    UNKNOWN(null);

    private final String backendValue;

    Brand(String backendValue) {
        this.backendValue = backendValue;
    }

    public String getBackendValue() {
        return backendValue;
    }

    /**
     * Matching ignores case, so "GMX" gives GMX. Null gives NONE, and any other string with no
     * match gives UNKNOWN.
     */
    public static Brand fromBackendValue(String backendValue) {
        if (backendValue != null) {
            for (Brand brand : values()) {
                if (backendValue.equalsIgnoreCase(brand.backendValue)) {
                    return brand;
                }
            }
            return UNKNOWN;
        } else {
            return NONE;
        }
    }
}
