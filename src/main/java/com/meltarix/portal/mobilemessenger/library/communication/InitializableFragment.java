package com.meltarix.portal.mobilemessenger.library.communication;

/**
 * A fragment whose loading is started by its FragmentInitializer rather than by itself.
 */
public interface InitializableFragment {
    void initialize();
}
