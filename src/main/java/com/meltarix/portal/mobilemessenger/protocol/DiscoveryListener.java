package com.meltarix.portal.mobilemessenger.protocol;

/**
 * Answer to a service discovery feature query; exactly one method is called.
 */
public interface DiscoveryListener {

    void featureSupportResponse(String feature, boolean supported);

    void errorLookingUpFeatureSupport(String feature);
}
