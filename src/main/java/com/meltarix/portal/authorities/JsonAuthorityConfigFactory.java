/*
 * Holds the authority configurations that Jackson reads for one brand and finds them by authority
 * name with a linear scan. Each entry in the JSON "authorities" array names its concrete class in
 * a "type" property. The annotations map that property to LegacyComsAuthorityConfig or
 * DavAuthorityConfig.
 */
package com.meltarix.portal.authorities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.meltarix.davsync.syncservice.setup.AuthorityConfig;
import com.meltarix.davsync.syncservice.setup.DavAuthorityConfig;
import com.meltarix.davsync.syncservice.setup.LegacyComsAuthorityConfig;

import java.util.List;
import java.util.NoSuchElementException;

public final class JsonAuthorityConfigFactory implements AuthorityConfigFactory {
    private final List<AuthorityConfig> authorities;

    @JsonCreator
    public JsonAuthorityConfigFactory(@JsonProperty("authorities")
                                      @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
                                      @JsonSubTypes({
                                              // An entry whose "type" is neither of these two
                                              // names cannot be mapped to a class.
                                              @JsonSubTypes.Type(name = "LegacyComsAuthorityConfig", value = LegacyComsAuthorityConfig.class),
                                              @JsonSubTypes.Type(name = "DavAuthorityConfig", value = DavAuthorityConfig.class),
                                      }) List<AuthorityConfig> authorities) {
        // The list is stored as given. A null list would make both lookups throw
        // NullPointerException.
        this.authorities = authorities;
    }

    @Override
    public boolean hasAuthority(String authority) {
        for (AuthorityConfig authorityConfig : authorities) {
            // Calling equals on the argument means a null authority throws NullPointerException. A
            // config whose authority is null never matches.
            if (authority.equals(authorityConfig.authority())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AuthorityConfig authorityConfig(String authority) {
        for (AuthorityConfig authorityConfig : authorities) {
            // The first config in list order with that name is returned, so later duplicates are
            // never reached.
            if (authority.equals(authorityConfig.authority())) {
                return authorityConfig;
            }
        }
        // Callers can test hasAuthority first to avoid this exception.
        throw new NoSuchElementException(String.format("No config for authority %s found", authority));
    }
}
