package com.meltarix.portal.network;

import retrofit.Endpoint;

/**
 * A Retrofit endpoint whose URL is asked from a ServiceUrlProvider for every request, so it follows
 * the service context of the latest login.
 */
public class ServiceEndpoint implements Endpoint {

    private final ServiceUrlProvider serviceUrlProvider;

    public ServiceEndpoint(ServiceUrlProvider serviceUrlProvider) {
        this.serviceUrlProvider = serviceUrlProvider;
    }

    @Override
    public String getUrl() {
        return serviceUrlProvider.getServiceUrl();
    }

    @Override
    public String getName() {
        return "default";
    }
}
