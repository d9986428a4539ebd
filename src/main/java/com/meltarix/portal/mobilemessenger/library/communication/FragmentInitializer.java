package com.meltarix.portal.mobilemessenger.library.communication;

/**
 * Decides when the fragments it hosts may initialize, e.g. only while their tab is shown.
 */
public interface FragmentInitializer {
    /**
     * Initializes the fragment now if canInitialize() allows it.
     */
    void initialize(InitializableFragment fragment);

    boolean canInitialize();
}
