/*
 * Asks the connection's protocol whether a named feature is supported. The method returns nothing,
 * so any answer reaches the caller through the discovery listener.
 */
package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.protocol.DiscoveryListener;

public class DiscoverFeatureUseCase {

    private DiscoverFeatureUseCase() {
    }

    public static void isFeatureSupported(ConnectionToken connectionToken, String feature, DiscoveryListener discoveryListener) {
        connectionToken.getProtocol().isFeatureSupported(feature, discoveryListener);
    }
}
