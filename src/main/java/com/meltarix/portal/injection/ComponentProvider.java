/*
 * Holds one process-wide ApplicationComponent in a static field; init must run before
 * getApplicationComponent, which otherwise throws IllegalStateException.
 */
package com.meltarix.portal.injection;

import android.content.Context;

public class ComponentProvider {
    private static ApplicationComponent applicationComponent;

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private ComponentProvider() {
        throw new UnsupportedOperationException();
    }

    public static void init(final Context applicationContext) {
        applicationComponent = LiveApplicationComponent.Creator.create(applicationContext);
    }

    public static ApplicationComponent getApplicationComponent() {
        if (applicationComponent == null) {
            throw new IllegalStateException("Component unavailable. Provider was not initialized.");
        } else {
            return applicationComponent;
        }
    }

    /**
     * Replaces whatever init stored; passing null makes later getApplicationComponent calls throw
     * again.
     */
    public static void setApplicationComponent(final ApplicationComponent newApplicationComponent) {
        applicationComponent = newApplicationComponent;
    }
}
