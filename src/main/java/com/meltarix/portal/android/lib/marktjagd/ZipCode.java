package com.meltarix.portal.android.lib.marktjagd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A zip code with the coordinates brochure queries are made for, as the zipcodes lookup answers
 * it: {"title":"10115","latitude":52.53,"longitude":13.38}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZipCode {

    @JsonProperty("title")
    private String title;

    @JsonProperty("latitude")
    private double latitude;

    @JsonProperty("longitude")
    private double longitude;

    public String getTitle() {
        return title;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
