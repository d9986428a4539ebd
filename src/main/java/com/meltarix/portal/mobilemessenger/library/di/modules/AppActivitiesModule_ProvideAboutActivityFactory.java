/*
 * Factory that supplies the About activity class. Each get() delegates to
 * AppActivitiesModule.provideAboutActivity and turns a null result into a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.support.v7.app.AppCompatActivity;

import dagger.internal.Factory;

public final class AppActivitiesModule_ProvideAboutActivityFactory implements Factory<Class<? extends AppCompatActivity>> {

    private final AppActivitiesModule module;

    public AppActivitiesModule_ProvideAboutActivityFactory(final AppActivitiesModule module) {
        // The module must be non-null, but the assert only checks this when assertions are
        // enabled; otherwise a null module fails later, inside get().
        assert module != null;
        this.module = module;
    }

    @Override
    public Class<? extends AppCompatActivity> get() {
        Class<? extends AppCompatActivity> provided = module.provideAboutActivity();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<Class<? extends AppCompatActivity>> create(final AppActivitiesModule module) {
        return new AppActivitiesModule_ProvideAboutActivityFactory(module);
    }
}
