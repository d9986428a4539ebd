/*
 * Hands Dagger the FileTransferManager from LibModule.provideFileTransferManager. No field caches
 * it, so the module alone decides whether callers share one manager.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;

import dagger.internal.Factory;

public final class LibModule_ProvideFileTransferManagerFactory implements Factory<FileTransferManager> {
  private final LibModule module;

  public LibModule_ProvideFileTransferManagerFactory(LibModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public FileTransferManager get() {  
    FileTransferManager provided = module.provideFileTransferManager();
    // A null manager throws NullPointerException, so injection fails at once rather than on the
    // first transfer.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<FileTransferManager> create(LibModule module) {  
    return new LibModule_ProvideFileTransferManagerFactory(module);
  }
}
