/*
 * Fills the dependency fields of a ServerCommunication instance from fifteen providers. The
 * constructor and the static create factory only store the providers. injectMembers then calls
 * get() on each provider and writes the result into the matching field of the instance it is
 * given, in the order listed. The protocol dependency is the one exception: its field receives the
 * Provider itself, so ServerCommunication resolves a Protocol only when it calls get() later.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageAcknowledger;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.analytics.BatchTrackingHelper;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerConfig;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.NotificationHelper;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

/**
 * Holds no state other than the providers, so one injector can fill any number of
 * ServerCommunication instances.
 */
public final class ServerCommunication_MembersInjector
    implements MembersInjector<ServerCommunication> {
  private final Provider<Context> contextProvider;

  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;

  private final Provider<MessengerConfig> messengerConfigProvider;

  private final Provider<MessengerSettings> settingsProvider;

  private final Provider<AddressBookConnection> addressBookConnectionProvider;

  private final Provider<TokenProvider> tokenProvider;

  /**
   * Stored like the others, but injectMembers hands it over unresolved instead of calling get().
   */
  private final Provider<Protocol> protocolProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<FileExchangeUseCase> fileExchangeUseCaseProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider;

  private final Provider<TrackingInfo> trackingInfoProvider;

  private final Provider<BatchTrackingHelper> batchTrackingHelperProvider;

  private final Provider<LocalFileHelper> localFileHelperProvider;

  private final Provider<MessageAcknowledger> messageDeliveredAcknowledgerProvider;

  /**
   * Nothing here calls get(), so no dependency is created until injectMembers runs; every argument
   * is expected to be non-null.
   */
  public ServerCommunication_MembersInjector(
      Provider<Context> contextProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<MessengerConfig> messengerConfigProvider,
      Provider<MessengerSettings> settingsProvider,
      Provider<AddressBookConnection> addressBookConnectionProvider,
      Provider<TokenProvider> tokenProvider,
      Provider<Protocol> protocolProvider,
      Provider<EventBus> eventBusProvider,
      Provider<FileExchangeUseCase> fileExchangeUseCaseProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider,
      Provider<TrackingInfo> trackingInfoProvider,
      Provider<BatchTrackingHelper> batchTrackingHelperProvider,
      Provider<LocalFileHelper> localFileHelperProvider,
      Provider<MessageAcknowledger> messageDeliveredAcknowledgerProvider) {
    // These assert statements run only when the JVM has assertions enabled. Otherwise a null
    // provider is stored, and the failure shows up as a NullPointerException on the first
    // injectMembers call.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert messengerConfigProvider != null;
    this.messengerConfigProvider = messengerConfigProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
    assert addressBookConnectionProvider != null;
    this.addressBookConnectionProvider = addressBookConnectionProvider;
    assert tokenProvider != null;
    this.tokenProvider = tokenProvider;
    assert protocolProvider != null;
    this.protocolProvider = protocolProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert fileExchangeUseCaseProvider != null;
    this.fileExchangeUseCaseProvider = fileExchangeUseCaseProvider;
    assert notificationHelperProvider != null;
    this.notificationHelperProvider = notificationHelperProvider;
    assert privatePublicKeyEncryptionProvider != null;
    this.privatePublicKeyEncryptionProvider = privatePublicKeyEncryptionProvider;
    assert trackingInfoProvider != null;
    this.trackingInfoProvider = trackingInfoProvider;
    assert batchTrackingHelperProvider != null;
    this.batchTrackingHelperProvider = batchTrackingHelperProvider;
    assert localFileHelperProvider != null;
    this.localFileHelperProvider = localFileHelperProvider;
    assert messageDeliveredAcknowledgerProvider != null;
    this.messageDeliveredAcknowledgerProvider = messageDeliveredAcknowledgerProvider;
  }

  @Override
  public void injectMembers(ServerCommunication instance) {
    // Rejecting null explicitly gives a message that names the cause, instead of a bare
    // NullPointerException from the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each get() runs at injection time, so whether two injected instances share a dependency
    // depends on how that provider is bound, not on this class. If any get() throws, fields
    // assigned above it stay set and the rest keep their previous values.
    instance.context = contextProvider.get();
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.messengerConfig = messengerConfigProvider.get();
    instance.settings = settingsProvider.get();
    instance.addressBookConnection = addressBookConnectionProvider.get();
    instance.tokenProvider = tokenProvider.get();
    // No get() here, because the field's type is a Provider; each later get() by
    // ServerCommunication goes back to this binding.
    instance.protocolProvider = protocolProvider;
    instance.eventBus = eventBusProvider.get();
    instance.fileExchangeUseCase = fileExchangeUseCaseProvider.get();
    instance.notificationHelper = notificationHelperProvider.get();
    instance.privatePublicKeyEncryption = privatePublicKeyEncryptionProvider.get();
    instance.trackingInfo = trackingInfoProvider.get();
    instance.batchTrackingHelper = batchTrackingHelperProvider.get();
    instance.localFileHelper = localFileHelperProvider.get();
    instance.messageDeliveredAcknowledger = messageDeliveredAcknowledgerProvider.get();
  }

  /**
   * Static factory equivalent to calling the constructor, with the same non-null expectations for
   * every argument.
   */
  public static MembersInjector<ServerCommunication> create(
      Provider<Context> contextProvider,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<MessengerConfig> messengerConfigProvider,
      Provider<MessengerSettings> settingsProvider,
      Provider<AddressBookConnection> addressBookConnectionProvider,
      Provider<TokenProvider> tokenProvider,
      Provider<Protocol> protocolProvider,
      Provider<EventBus> eventBusProvider,
      Provider<FileExchangeUseCase> fileExchangeUseCaseProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<PrivatePublicKeyEncryption> privatePublicKeyEncryptionProvider,
      Provider<TrackingInfo> trackingInfoProvider,
      Provider<BatchTrackingHelper> batchTrackingHelperProvider,
      Provider<LocalFileHelper> localFileHelperProvider,
      Provider<MessageAcknowledger> messageDeliveredAcknowledgerProvider) {
    return new ServerCommunication_MembersInjector(
        contextProvider,
        databaseConnectionProvider,
        messengerConfigProvider,
        settingsProvider,
        addressBookConnectionProvider,
        tokenProvider,
        protocolProvider,
        eventBusProvider,
        fileExchangeUseCaseProvider,
        notificationHelperProvider,
        privatePublicKeyEncryptionProvider,
        trackingInfoProvider,
        batchTrackingHelperProvider,
        localFileHelperProvider,
        messageDeliveredAcknowledgerProvider);
  }
}
