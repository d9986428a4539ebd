package com.meltarix.portal.authorities;

/**
 * Gives the {@link AuthorityConfigFactory} of a brand.
 */
public interface AuthorityConfigFactoryFactory {
    AuthorityConfigFactory authorityConfigFactory(String brand);
}
