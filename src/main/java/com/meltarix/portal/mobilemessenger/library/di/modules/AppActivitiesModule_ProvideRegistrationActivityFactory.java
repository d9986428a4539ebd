/*
 * Factory that supplies the Registration activity class. Each get() delegates to
 * AppActivitiesModule.provideRegistrationActivity, and a null result is rejected.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.support.v7.app.AppCompatActivity;

import dagger.internal.Factory;

public final class AppActivitiesModule_ProvideRegistrationActivityFactory implements Factory<Class<? extends AppCompatActivity>> {

    private final AppActivitiesModule module;

    public AppActivitiesModule_ProvideRegistrationActivityFactory(final AppActivitiesModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Class<? extends AppCompatActivity> get() {
        Class<? extends AppCompatActivity> provided = module.provideRegistrationActivity();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Static alternative to the constructor that does the same thing: it wraps the given module,
     * and each call returns a new factory.
     */
    public static Factory<Class<? extends AppCompatActivity>> create(AppActivitiesModule module) {
        return new AppActivitiesModule_ProvideRegistrationActivityFactory(module);
    }
}
