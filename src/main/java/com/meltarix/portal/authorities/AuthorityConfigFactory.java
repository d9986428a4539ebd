package com.meltarix.portal.authorities;

import com.meltarix.davsync.syncservice.setup.AuthorityConfig;

/**
 * The sync authorities configured for one brand.
 */
public interface AuthorityConfigFactory {
    boolean hasAuthority(String authority);

    AuthorityConfig authorityConfig(String authority);
}
