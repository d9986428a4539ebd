/*
 * Holds one share as read from JSON, ignoring unknown keys, and as mapped to columns of the shares
 * table; the JSON key name goes to the share_name column. permission and pin have no column
 * mapping and come only from JSON. permission is deserialized as a HashMap from permission
 * constants to Boolean flags.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

import org.chalup.microorm.annotations.Column;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ShareInfo {
    @JsonProperty(value="guestURI", required = false)
    @Column("guestURI")
    public String guestURI;

    @JsonProperty(value="shareURI", required = false)
    @Column("shareURI")
    public String shareUri;

    @SuppressWarnings("unused")
    @JsonProperty(value="displayName", required = false)
    @Column("displayName")
    public String displayName;

    @JsonProperty(value="name", required = false)
    @Column("share_name")
    public String name;

    /**
     * OPTIONAL.
     * E-Mail address of guest.
     */
    @JsonProperty(value="guestEMail", required = false)
    @Column("guestEMail")
    public String guestEMail;

    @JsonProperty(value="permission", required = false)
    @JsonDeserialize(as = HashMap.class, keyAs = Contract.Permission.class, contentAs = Boolean.class)
    public Map<Contract.Permission, Boolean> permission;

    @JsonProperty(value="pin", required = false)
    public String pin;

    @JsonProperty(value="unmountable", required = false)
    @Column("unmountable")
    public boolean unmountable;


    /**
     * Builds a link from the last path segment of shareUri, so shareUri must be set; for shareUri
     * x/y/abc the token is abc. If baseUrl contains <login> or <token>, those markers are replaced
     * by displayName and the token. Otherwise a loginName and guestToken query carrying the same
     * two values is appended.
     */
    public String getDisplayUrl(String baseUrl){
        String token = "";
        String [] arr = shareUri.split("/");
        token = arr[arr.length -1];

        if (baseUrl.contains("<login>") || baseUrl.contains("<token>")){
            baseUrl = baseUrl.replace("<login>", displayName);
            baseUrl = baseUrl.replace("<token>", token);
        } else {
            baseUrl += "?loginName="+displayName+"&guestToken="+token;
        }
        return baseUrl;
    }
}
