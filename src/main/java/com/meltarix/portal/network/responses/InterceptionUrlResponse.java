package com.meltarix.portal.network.responses;

/**
 * One pending interception: the page to show and its type.
 */
public class InterceptionUrlResponse {

    public String interceptionFrontendUrl;

    public String interceptionType;
}
