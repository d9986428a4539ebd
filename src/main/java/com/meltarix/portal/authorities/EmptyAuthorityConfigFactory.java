/*
 * Implements AuthorityConfigFactory with no authorities: hasAuthority is false for every name and
 * authorityConfig always throws NoSuchElementException.
 */
package com.meltarix.portal.authorities;

import com.meltarix.davsync.syncservice.setup.AuthorityConfig;

import java.util.NoSuchElementException;

public final class EmptyAuthorityConfigFactory implements AuthorityConfigFactory {
    @Override
    public boolean hasAuthority(String authority) {
        return false;
    }

    @Override
    public AuthorityConfig authorityConfig(String authority) {
        throw new NoSuchElementException(String.format("No config for authority %s found", authority));
    }
}
