/*
 * Fills the @Inject fields of a ProfileFragment from a set of providers. The constructor, or
 * create, stores one provider per field plus an injector for the Fragment supertype. injectMembers
 * runs the supertype injector first, then calls get() on each provider in turn and assigns the
 * result straight to the matching field, which is why those fields in ProfileFragment are not
 * private. Every call to injectMembers asks the providers again, so whether a field receives a
 * shared or a new object depends on how each provider was bound.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProfileFragment_MembersInjector implements MembersInjector<ProfileFragment> {
    private final MembersInjector<Fragment> supertypeInjector;
    private final Provider<MessengerSettings> messengerSettingsProvider;
    private final Provider<PicassoEncrypted> picassoEncryptedProvider;
    private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
    /**
     * The three Class providers share one type and are told apart only by constructor position, so
     * passing them in the wrong order would silently swap which activity class lands in which
     * qualified field.
     */
    private final Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider;
    private final Provider<Class<? extends AppCompatActivity>> preferencesActivityClassProvider;
    private final Provider<Class<? extends AppCompatActivity>> aboutActivityClassProvider;

    public ProfileFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<MessengerSettings> messengerSettingsProvider, Provider<PicassoEncrypted> picassoEncryptedProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider, Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider, Provider<Class<? extends AppCompatActivity>> preferencesActivityClassProvider, Provider<Class<? extends AppCompatActivity>> aboutActivityClassProvider) {
        // These checks run only when Java assertions are enabled; otherwise a null provider is
        // stored and fails later with a NullPointerException in injectMembers.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert messengerSettingsProvider != null;
        this.messengerSettingsProvider = messengerSettingsProvider;
        assert picassoEncryptedProvider != null;
        this.picassoEncryptedProvider = picassoEncryptedProvider;
        assert databaseConnectionProvider != null;
        this.databaseConnectionProvider = databaseConnectionProvider;
        assert profileActivityClassProvider != null;
        this.profileActivityClassProvider = profileActivityClassProvider;
        assert preferencesActivityClassProvider != null;
        this.preferencesActivityClassProvider = preferencesActivityClassProvider;
        assert aboutActivityClassProvider != null;
        this.aboutActivityClassProvider = aboutActivityClassProvider;
    }

    @Override
    public void injectMembers(ProfileFragment instance) {
        // A null instance is rejected with a NullPointerException before any provider is touched.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The supertype runs first so any injection declared for Fragment is in place before this
        // class's fields are set.
        supertypeInjector.injectMembers(instance);
        instance.messengerSettings = messengerSettingsProvider.get();
        instance.picassoEncrypted = picassoEncryptedProvider.get();
        instance.databaseConnection = databaseConnectionProvider.get();
        instance.profileActivityClass = profileActivityClassProvider.get();
        instance.preferencesActivityClass = preferencesActivityClassProvider.get();
        instance.aboutActivityClass = aboutActivityClassProvider.get();
    }

    /**
     * Static factory that forwards its seven arguments to the constructor in the same order.
     */
    public static MembersInjector<ProfileFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<MessengerSettings> messengerSettingsProvider, Provider<PicassoEncrypted> picassoEncryptedProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider, Provider<Class<? extends AppCompatActivity>> profileActivityClassProvider, Provider<Class<? extends AppCompatActivity>> preferencesActivityClassProvider, Provider<Class<? extends AppCompatActivity>> aboutActivityClassProvider) {  
        return new ProfileFragment_MembersInjector(supertypeInjector, messengerSettingsProvider, picassoEncryptedProvider, databaseConnectionProvider, profileActivityClassProvider, preferencesActivityClassProvider, aboutActivityClassProvider);
    }
}
