/*
 * Produces the Protocol by resolving fourteen dependencies and passing them to
 * LibModule.getProtocol in one call. They cover context, connection creation, hostname
 * verification, database access, dynamic data, encrypted data, address book, history sync, file
 * exchange, settings, encryption, directories, message acknowledgement and a thread pool.
 * MessengerSettings is built by LibModule_GetMessengerSettingsFactory and Directories by
 * LibModule_ProvideDirectoriesFactory. The module field plus the fourteen provider fields line up
 * position by position with the constructor and create arguments. get() repeats every resolution
 * on each call and holds no Protocol of its own.
 */
package com.meltarix.portal.mobilemessenger.library.di.modules;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.crypto.MessengerEncryption;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.history.HistorySynchronizer;
import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageAcknowledger;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;

public final class LibModule_GetProtocolFactory implements Factory<Protocol> {
  private final LibModule module;
  private final Provider<Context> contextProvider;
  private final Provider<ConnectionFactory> connectionFactoryProvider;
  /**
   * Resolves to a javax.net.ssl HostnameVerifier, the standard interface that decides whether a
   * TLS peer's certificate matches the host name it was reached by. getProtocol receives it as its
   * third argument.
   */
  private final Provider<HostnameVerifier> hostnameVerifierProvider;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> dbcProvider;
  private final Provider<DynamicDataProvider> dynamicDataProvider;
  private final Provider<EncryptedDataManager> encryptedDataManagerProvider;
  private final Provider<AddressBookConnection> addressBookConnectionProvider;
  private final Provider<HistorySynchronizer> historySynchronizerProvider;
  private final Provider<FileExchangeProvider> fileExchangeProvider;
  private final Provider<MessengerSettings> messengerSettingsProvider;
  private final Provider<MessengerEncryption> encryptionProvider;
  private final Provider<Directories> directoriesProvider;
  private final Provider<MessageAcknowledger> messageAcknowledgerProvider;
  /**
   * The ExecutorService is resolved last and passed as the final argument to getProtocol.
   */
  private final Provider<ExecutorService> threadPoolProvider;
  /**
   * Takes fifteen arguments, the module and then fourteen providers, and asserts each non-null
   * before storing it in order. create forwards to this constructor in the same order, so a
   * reordering in one must be mirrored in the other.
   */
  public LibModule_GetProtocolFactory(LibModule module, Provider<Context> contextProvider, Provider<ConnectionFactory> connectionFactoryProvider, Provider<HostnameVerifier> hostnameVerifierProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> dbcProvider, Provider<DynamicDataProvider> dynamicDataProvider, Provider<EncryptedDataManager> encryptedDataManagerProvider, Provider<AddressBookConnection> addressBookConnectionProvider, Provider<HistorySynchronizer> historySynchronizerProvider, Provider<FileExchangeProvider> fileExchangeProvider, Provider<MessengerSettings> messengerSettingsProvider, Provider<MessengerEncryption> encryptionProvider, Provider<Directories> directoriesProvider, Provider<MessageAcknowledger> messageAcknowledgerProvider, Provider<ExecutorService> threadPoolProvider)   {  
      super();  
      // The asserts run only with assertions enabled; otherwise a null is kept and surfaces when
      // get() dereferences it.
      assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert connectionFactoryProvider != null;
    this.connectionFactoryProvider = connectionFactoryProvider;
    assert hostnameVerifierProvider != null;
    this.hostnameVerifierProvider = hostnameVerifierProvider;
    assert dbcProvider != null;
    this.dbcProvider = dbcProvider;
    assert dynamicDataProvider != null;
    this.dynamicDataProvider = dynamicDataProvider;
    assert encryptedDataManagerProvider != null;
    this.encryptedDataManagerProvider = encryptedDataManagerProvider;
    assert addressBookConnectionProvider != null;
    this.addressBookConnectionProvider = addressBookConnectionProvider;
    assert historySynchronizerProvider != null;
    this.historySynchronizerProvider = historySynchronizerProvider;
    assert fileExchangeProvider != null;
    this.fileExchangeProvider = fileExchangeProvider;
    assert messengerSettingsProvider != null;
    this.messengerSettingsProvider = messengerSettingsProvider;
    assert encryptionProvider != null;
    this.encryptionProvider = encryptionProvider;
    assert directoriesProvider != null;
    this.directoriesProvider = directoriesProvider;
    assert messageAcknowledgerProvider != null;
    this.messageAcknowledgerProvider = messageAcknowledgerProvider;
    assert threadPoolProvider != null;
    this.threadPoolProvider = threadPoolProvider;
  }
  @Override
  public Protocol get() {  
    // Each provider is asked once per get(), left to right from contextProvider to
    // threadPoolProvider. All fourteen values must be ready before getProtocol runs. An exception
    // from any provider, for example the database or executor provider, ends the call with no
    // Protocol built.
    Protocol provided = module.getProtocol(contextProvider.get(), connectionFactoryProvider.get(), hostnameVerifierProvider.get(), dbcProvider.get(), dynamicDataProvider.get(), encryptedDataManagerProvider.get(), addressBookConnectionProvider.get(), historySynchronizerProvider.get(), fileExchangeProvider.get(), messengerSettingsProvider.get(), encryptionProvider.get(), directoriesProvider.get(), messageAcknowledgerProvider.get(), threadPoolProvider.get());
    // A null Protocol is never returned; it is turned into a NullPointerException whose message
    // states the non-@Nullable rule.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
  /**
   * Static entry point that only constructs the factory and adds no checks beyond the
   * constructor's asserts.
   */
  public static Factory<Protocol> create(LibModule module, Provider<Context> contextProvider, Provider<ConnectionFactory> connectionFactoryProvider, Provider<HostnameVerifier> hostnameVerifierProvider, Provider<DatabaseConnection<CursorLoader, Cursor>> dbcProvider, Provider<DynamicDataProvider> dynamicDataProvider, Provider<EncryptedDataManager> encryptedDataManagerProvider, Provider<AddressBookConnection> addressBookConnectionProvider, Provider<HistorySynchronizer> historySynchronizerProvider, Provider<FileExchangeProvider> fileExchangeProvider, Provider<MessengerSettings> messengerSettingsProvider, Provider<MessengerEncryption> encryptionProvider, Provider<Directories> directoriesProvider, Provider<MessageAcknowledger> messageAcknowledgerProvider, Provider<ExecutorService> threadPoolProvider)   {  
    return new LibModule_GetProtocolFactory(module, contextProvider, connectionFactoryProvider, hostnameVerifierProvider, dbcProvider, dynamicDataProvider, encryptedDataManagerProvider, addressBookConnectionProvider, historySynchronizerProvider, fileExchangeProvider, messengerSettingsProvider, encryptionProvider, directoriesProvider, messageAcknowledgerProvider, threadPoolProvider);
  }
}
