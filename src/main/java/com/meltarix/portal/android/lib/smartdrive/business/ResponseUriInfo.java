package com.meltarix.portal.android.lib.smartdrive.business;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to an upload by URI: the source URI the server fetches from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseUriInfo {

    @JsonProperty("uri")
    public String uri;
}
