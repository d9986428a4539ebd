/*
 * Reports whether a Feature is on by scanning a fixed array; only listed features count as
 * enabled.
 */
package com.meltarix.portal.android.lib.feature;

public class FeatureFlags {

    private static final Feature[] enabledFeatures = new Feature[]{
            Feature.INAPP_PURCHASES,
            Feature.UAS_JUMP
    };

    private FeatureFlags() {
        //Can not instantiate this class.
    }

    /**
     * Null or unlisted features return false.
     */
    public static boolean hasFeature(final Feature feature) {
        boolean hasFeature = false;
        for (Feature enabledFeature : enabledFeatures) {
            if (enabledFeature == feature) {
                hasFeature = true;
                break;
            }
        }
        return hasFeature;
    }

}
