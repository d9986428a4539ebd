/*
 * Fills the three @Inject fields of VideoActivity for Dagger. The constructor stores one provider
 * per field plus the Activity supertype injector. injectMembers runs the supertype injector first,
 * then sets databaseConnection, encryption and localFileHelper, each from its own provider's
 * get().
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideoActivity_MembersInjector implements MembersInjector<VideoActivity> {
    private final MembersInjector<Activity> supertypeInjector;
    private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
    private final Provider<CryptoHelper> encryptionProvider;
    private final Provider<LocalFileHelper> localFileHelperProvider;

    public VideoActivity_MembersInjector(
            MembersInjector<Activity> supertypeInjector,
            Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
            Provider<CryptoHelper> encryptionProvider,
            Provider<LocalFileHelper> localFileHelperProvider) {
        // These asserts only run when Java assertions are enabled; otherwise a null provider is
        // stored and fails later inside injectMembers.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert databaseConnectionProvider != null;
        this.databaseConnectionProvider = databaseConnectionProvider;
        assert encryptionProvider != null;
        this.encryptionProvider = encryptionProvider;
        assert localFileHelperProvider != null;
        this.localFileHelperProvider = localFileHelperProvider;
    }

    @Override
    public void injectMembers(VideoActivity instance) {
        // A null target throws at once rather than injecting partially.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Supertype members are injected before this class's fields, so the order is superclass
        // first, then subclass.
        supertypeInjector.injectMembers(instance);
        // Whether get() returns a shared or a new object depends on how the binding is scoped in
        // the component.
        instance.databaseConnection = databaseConnectionProvider.get();
        instance.encryption = encryptionProvider.get();
        instance.localFileHelper = localFileHelperProvider.get();
    }

    /**
     * Static factory that only forwards to the constructor, so the same null checks apply.
     */
    public static MembersInjector<VideoActivity> create(
            MembersInjector<Activity> supertypeInjector,
            Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
            Provider<CryptoHelper> encryptionProvider,
            Provider<LocalFileHelper> localFileHelperProvider) {
        return new VideoActivity_MembersInjector(
                supertypeInjector,
                databaseConnectionProvider,
                encryptionProvider,
                localFileHelperProvider);
    }
}
