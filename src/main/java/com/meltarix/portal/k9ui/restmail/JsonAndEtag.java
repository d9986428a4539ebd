package com.meltarix.portal.k9ui.restmail;

import org.json.JSONObject;

/**
 * The JSON answer of a conditional request with its ETag. On 304 the JSON is null and the ETag is
 * the one that was sent.
 */
public class JsonAndEtag {

    private final JSONObject jsonObject;
    private final String eTag;
    private final int statusCode;

    public JsonAndEtag(JSONObject jsonObject, String eTag, int statusCode) {
        this.jsonObject = jsonObject;
        this.eTag = eTag;
        this.statusCode = statusCode;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getETag() {
        return eTag;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
