package com.meltarix.android.pgp.trinity.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The account's PGP settings on the server: whether the private key safe and the keyring sync are
 * switched on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PGPSettings {

    @JsonProperty("privateKeySafeActive")
    private boolean privateKeySafeActive;

    @JsonProperty("keyringSyncActive")
    private boolean keyringSyncActive;

    public boolean isPrivateKeySafeActive() {
        return privateKeySafeActive;
    }

    public boolean isKeyringSyncActive() {
        return keyringSyncActive;
    }
}
