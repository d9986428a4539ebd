package com.meltarix.portal.pcl.controller;

import com.meltarix.portal.network.RequestException;
import com.meltarix.portal.network.responses.PCLResponse;

import java.util.List;

import retrofit.http.GET;

/**
 * Retrofit interface of the product communication layer feed; the endpoint is the feed's URL.
 */
public interface PCLBackendInterface {

    @GET("/")
    List<PCLResponse> getProductCommunicationLayer() throws RequestException;
}
