package com.meltarix.portal.mobilemessenger.library.di.components;

/**
 * Holds the LibComponent the library's classes are injected from.
 */
public interface LibComponentSource {
    LibComponent getLibComponent();
}
