/*
 * Names the switches that FeatureFlags reports on.
 */
package com.meltarix.portal.android.lib.feature;

public enum Feature {

    UAS_JUMP,

    INAPP_PURCHASES

}
