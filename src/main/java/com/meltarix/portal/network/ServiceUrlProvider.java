package com.meltarix.portal.network;

/**
 * Supplies the base URL of a service each time a request is built.
 */
public interface ServiceUrlProvider {

    String getServiceUrl();
}
