/*
 * Dagger module that maps four qualifier annotations to library activity classes. Code that
 * injects a Class<? extends AppCompatActivity> under one of these qualifiers gets the matching Lib
 * activity class to launch. Each method returns a fixed class literal, so none can return null,
 * and each binding is scoped @Singleton.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.library.di.qualifiers.AboutActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.PreferencesActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.ProfileActivity;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.RegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibAboutActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibPreferencesActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibProfileActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class AppActivitiesModule {

    /**
     * The qualifier is the only thing that tells the four bindings apart, because all four share
     * the same return type; without it Dagger would report duplicate bindings for Class<? extends
     * AppCompatActivity>.
     */
    @Provides
    @Singleton
    @PreferencesActivity
    public Class<? extends AppCompatActivity> providePreferencesActivity() {
        return LibPreferencesActivity.class;
    }

    @Provides
    @Singleton
    @ProfileActivity
    public Class<? extends AppCompatActivity> provideProfileActivity() {
        return LibProfileActivity.class;
    }

    @Provides
    @Singleton
    @RegistrationActivity
    public Class<? extends AppCompatActivity> provideRegistrationActivity() {
        return LibRegistrationActivity.class;
    }

    @Provides
    @Singleton
    @AboutActivity
    public Class<? extends AppCompatActivity> provideAboutActivity() {
        return LibAboutActivity.class;
    }
}
