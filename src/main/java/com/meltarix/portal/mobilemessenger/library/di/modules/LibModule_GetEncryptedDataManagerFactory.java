/*
 * Factory that builds an EncryptedDataManager from a DaoSession by calling
 * LibModule.getEncryptedDataManager. The DaoSession provider is resolved on each get(), nothing is
 * cached between calls, and a null manager from the module fails with a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibModule_GetEncryptedDataManagerFactory implements Factory<EncryptedDataManager> {

    private final LibModule module;

    private final Provider<DaoSession> daoSessionProvider;

    /**
     * The module and the DaoSession provider must be non-null; the asserts check this only when
     * assertions are enabled.
     */
    public LibModule_GetEncryptedDataManagerFactory(final LibModule module, final Provider<DaoSession> daoSessionProvider) {
        assert module != null;
        this.module = module;
        assert daoSessionProvider != null;
        this.daoSessionProvider = daoSessionProvider;
    }

    @Override
    public EncryptedDataManager get() {
        EncryptedDataManager provided = module.getEncryptedDataManager(daoSessionProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<EncryptedDataManager> create(LibModule module, Provider<DaoSession> daoSessionProvider) {
        return new LibModule_GetEncryptedDataManagerFactory(module, daoSessionProvider);
    }
}
