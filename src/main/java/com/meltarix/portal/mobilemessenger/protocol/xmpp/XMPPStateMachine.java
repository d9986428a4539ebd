/*
 * Implements the messenger's Protocol over Smack XMPP with a state pattern: each operation is
 * delegated to the current XMPPProtocolState, and the state that call returns is installed through
 * setState. Connection calls such as connect, login, send and logout run on the caller's thread
 * against the state at call time. Push, SMS, contact, file and IQ requests are wrapped in
 * Runnables and handed to the XMPPEventQueue with a target state, and they read the state only
 * when they run. The state field is shared by both paths and written only in the synchronized
 * setState, which notifies the queue whenever the state id changes. connect must precede login,
 * and the static block registers custom packet parsers when the class loads.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.AcknowledgementListener;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.DisconnectReason;
import com.meltarix.portal.mobilemessenger.ProtocolListener;
import com.meltarix.portal.mobilemessenger.crypto.MessengerEncryption;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.protocol.BuddyListener;
import com.meltarix.portal.mobilemessenger.protocol.Contact;
import com.meltarix.portal.mobilemessenger.protocol.DiscoveryListener;
import com.meltarix.portal.mobilemessenger.protocol.LifecyclePlugin;
import com.meltarix.portal.mobilemessenger.protocol.MessageProcessorPlugin;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.protocol.PushTokenListener;
import com.meltarix.portal.mobilemessenger.protocol.RawMessage;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.ArchivedExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.HistoryQueryResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.ResultExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.EncryptedTextExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.KeyblockExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.crypto.PublicKeyQueryResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.FileExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.provider.DownloadUrlsIQProvider;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.provider.UploadUrlsIQProvider;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.InvitationError;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.ErrorUserRegisteredExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.SmsInvitationExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile.ProfileQueryResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.profile.ProfileVersionQueryResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.rooms.RoomAffiliationsExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.rooms.RoomConfigChangeExtension;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.net.ssl.HostnameVerifier;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * This class handles the states of a XMPPProtocol. It makes sure, events are fired correctly and completely and send to a separate thread.
 */
public class XMPPStateMachine implements Protocol {
  /**
   * Logger for the state changes and plugin consumption that are reported only in debug mode.
   */
  protected static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("TheMachine");
  /**
   * Ten-second limit (10000 ms) handed to the event queue together with the callback for each file
   * URL lookup.
   */
  private static int EVENT_TIMEOUT_MILLIS = 10000;
  /**
   * User of the live connection after connect or login; null whenever the state is not a connected
   * one.
   */
  private String lastConnectedUser;
  private FileExchangeProvider fileExchangeProvider;
  private ConnectionFactory     connectionFactory;
  private HostnameVerifier      hostnameVerifier;
  private DatabaseConnection    databaseConnection;
  private AddressBookConnection addressBookConnection;
  private final MessengerEncryption encryption;
  private final boolean debug;
  /**
   * Reason passed to listeners on disconnect; it is reset to UNKNOWN by the constructor and by
   * every connect.
   */
  protected DisconnectReason disconnectReason;
  /**
   * Current state object. Every operation delegates to it, and it is replaced only through
   * setState.
   */
  protected XMPPProtocolState   state;
  /**
   * Listeners are notified in insertion order by the connected, loggedIn, disconnected and message
   * methods.
   */
  private List<ProtocolListener> protocolListeners;
  private XMPPConnectionListener connectionListener;
  private XMPPChatListener       chatListener;
  protected XMPPEventQueue eventQueue;
  /**
   * Plugins of any type; each one's role is decided by instanceof checks against
   * MessageProcessorPlugin and LifecyclePlugin.
   */
  private List plugins;

  /**
   * Prepare the SMACK library by calling static methods BEFORE a connection is created.
   */
  public static void prepare() {
    // Called only for its side effect: touching SmackConfiguration loads and initializes that
    // class, and the returned version is discarded.
    SmackConfiguration.getVersion();
  }

  public XMPPStateMachine( ConnectionFactory connectionFactory, HostnameVerifier hostnameVerifier, DatabaseConnection databaseConnection, final AddressBookConnection addressBookConnection, FileExchangeProvider fileExchangeProvider, MessengerEncryption encryption, boolean debug ) {
    this.fileExchangeProvider = fileExchangeProvider;
    this.connectionFactory = connectionFactory;
    this.hostnameVerifier = hostnameVerifier;
    this.databaseConnection = databaseConnection;
    this.addressBookConnection = addressBookConnection;
    this.encryption = encryption;
    this.debug = debug;
    disconnectReason = DisconnectReason.UNKNOWN;
    // A new machine always starts offline, so the first call must be connect.
    state = new XMPPProtocolStateOffline( this );
    protocolListeners = new ArrayList<ProtocolListener>();
    connectionListener = new XMPPConnectionListener( this );
    chatListener = new XMPPChatListener( this );
    eventQueue = new XMPPEventQueue( this, debug );
    plugins = new ArrayList<>();
    // This Smack flag is static and process-wide, so the most recently built machine decides debug
    // output for every connection.
    SmackConfiguration.DEBUG = debug;
  }

  public void addPlugin( Object plugin ) {
    // Compares exact runtime classes: a second instance of the same class is rejected, but an
    // instance of a subclass is accepted.
    for ( Object other : plugins ) {
      if (other.getClass().equals(plugin.getClass())) {
        throw new IllegalStateException("Plugin of same class already added: "+other);
      }
    }
    this.plugins.add(plugin);
  }

  boolean removePlugin( Object plugin ) {
    // Removes the first element equal to the argument and returns false when none matches.
    return this.plugins.remove(plugin);
  }

  /**
   * Connect to the server.
   *
   * @see #login(String, String, String)
   */
  @Override
  public void connect( String domain, int port ) throws IOException {
    // Reset before connecting so that a reason recorded for an earlier drop is not reported for
    // this session.
    disconnectReason = DisconnectReason.UNKNOWN;
    setState(state.connect( connectionFactory, hostnameVerifier, domain, port, connectionListener ));
    // Runs only if state.connect did not throw; it records the connection's user, or clears it
    // when the result is not a connected state.
    updateLastConnectedUser();
  }

  private void updateLastConnectedUser() {
    // Reads the field once, so that the type check and the cast both use the same state object.
    XMPPProtocolState stateCurrent = this.state;
    if (stateCurrent instanceof XMPPProtocolStateConnected) {
      XMPPConnection connection = ((XMPPProtocolStateConnected) stateCurrent).getConnection();
      this.lastConnectedUser = connection.getUser();
    }
    else {
      this.lastConnectedUser = null;
    }
  }

  /**
   * Log in the server.
   *
   * @see #connect(String, int)
   */
  @Override
  public void login( String userID, String token, String deviceResource ) throws IOException {
    setState(state.login( userID, token, deviceResource, chatListener ));
    // Refreshes the user after authentication, then tells lifecycle plugins the connection is
    // online. If login throws, neither step happens.
    updateLastConnectedUser();
    fireLifecycleConnectionOnline();
  }

  @Override
  public void sendPing() throws IOException {
    // Like the other direct calls below, this acts on the state current at call time, and the
    // returned state replaces it.
    setState(state.sendPing());
  }

  @Override
  public void sendFileMessage( String pMessageID, String to, ChatMessage.FileMediaType mediaType, List<XFile> filesWithRef, String resource ) throws IOException {
    setState(state.sendFileMessage( pMessageID, to, mediaType, filesWithRef, resource ));
  }

  @Override
  public void sendMessage( String pMessageID, String to, String pTextload, String resource ) throws IOException {
    setState(state.sendMessage( pMessageID, to, pTextload, resource ));
  }

  @Override
  public void sendInvitation( String id, String phone, String body, Callback<Void, InvitationError> callback ) throws IOException {
    setState(state.sendInvite( id, phone, body, callback ));
  }

  @Override
  public void sendRead( @Nonnull List<ChatMessage> pChatMessages, @Nonnull AcknowledgementListener pAcknowledgementListener ) throws IOException {
    setState(state.sendReadAcknowledgement( pChatMessages, pAcknowledgementListener ));
  }

  @Override
  public void sendDeliveredAcknowledgement( @Nonnull ChatMessage pChatMessage ) throws IOException {
    state.sendDeliveredAcknowledgement( pChatMessage );
  }

  @Override
  public void logout() {
    setState(state.logout());
  }

  /**
   * Adds new listener.
   *
   * @see #removeProtocolListener(ProtocolListener)
   */
  @Override
  public void addProtocolListener( ProtocolListener pProtocolListener ) {
    protocolListeners.add( pProtocolListener );
  }

  /**
   * Removes listener.
   *
   * @see #addProtocolListener(ProtocolListener)
   */
  @Override
  public void removeProtocolListener( ProtocolListener pProtocolListener ) {
    protocolListeners.remove( pProtocolListener );
  }

  @Override
  public void isFeatureSupported( String pFeatureName, DiscoveryListener pListener ) {
    setState(state.isFeatureSupported( pFeatureName, pListener ));
  }

  protected synchronized void setState( XMPPProtocolState pNewState ) {
  // A task that finishes after its connection dropped hands back that dead connection's state; it
  // must not replace the offline state set on the drop, or every later connect would be refused.
  if ( pNewState instanceof XMPPProtocolStateConnected && !( (XMPPProtocolStateConnected) pNewState ).getConnection().isConnected() ) {
    return;
  }
  // A change means a different state id, not just a different object. For example, replacing one
  // ONLINE state with another ONLINE state raises no event. A null argument never counts as a
  // change, yet it is still stored.
  boolean stateChanged = pNewState != null && (this.state == null || this.state.getState() != pNewState.getState());
  if ( stateChanged && debug ) {
  LOG.info("Changing state from " + (this.state != null ? this.state.getClass().getSimpleName() : null) + " to " + (pNewState != null ? pNewState.getClass().getSimpleName() : null));
  }
  this.state = pNewState;
  if ( stateChanged ) {
    // The event queue is told only on a real change of state id, after the new state is already in
    // place.
    this.eventQueue.stateChanged();
  }
  }

  @Override
  public void registerPushToken( final String pPushToken, final String pApplication, final PushTokenListener pPushTokenListener ) {
    this.eventQueue.executeEvent( XMPPProtocolState.State.ONLINE, new Runnable() {
      @Override
      public void run() {
        // The state is read when the queued task runs, not when registerPushToken was called, and
        // its result is installed.
        final XMPPProtocolState thisState = state.registerPushToken( pPushToken, pApplication, pPushTokenListener );
        setState(thisState);
      }
    } );
  }

  @Override
  public void registerSms( final Callback<Void, Throwable> pCallback ) {
    this.eventQueue.executeEvent( XMPPProtocolState.State.ONLINE, new Runnable() {
      @Override
      public void run() {
        final XMPPProtocolState thisState = state.registerSms( pCallback );
        setState(thisState);
      }
    } );
  }

  @Override
  public void executeOnBackgroundThread( Runnable pRunnable ) {
    // Runs through the current state directly, not through the event queue.
    state.executeOnBackgroundThread( pRunnable );
  }

  @Override
  public String generateUniqueID() {
    return StringUtils.createUuid();
  }

  @Override
  public void addContacts( final List<Contact> pContacts, final BuddyListener pBuddyListener ) {
    this.eventQueue.executeEvent( XMPPProtocolState.State.ONLINE, new Runnable() {
      @Override
      public void run() {
        // The state's result is not installed here, so this task never changes the state.
        state.addContacts( pContacts, pBuddyListener );
      }
    } );
  }

  @Override
  public void getContacts( final String pVersion, final String pRemoteVersion, final BuddyListener pBuddyListener ) {
    this.eventQueue.executeEvent( XMPPProtocolState.State.ONLINE, new Runnable() {
      @Override
      public void run() {
        state.getContacts( pVersion, pRemoteVersion, pBuddyListener );
        // Plugins hear about completion only after state.getContacts returns without throwing,
        // inside the same task.
        fireLifecycleGetContactsComplete();
      }
    } );
  }

  protected XMPPProtocolState getState() {
    return this.state;
  }

  @Override
  public XMPPProtocolState.State getStateId() {
    // Reads the id of the current state object, so it fails if that state was ever set to null.
    return this.state.getState();
  }

  @Override
  public boolean isDebug() {
    return debug;
  }

  void connected() {
    for ( ProtocolListener listener : this.protocolListeners ) {
      listener.connected();
    }
  }

  void loggedIn() {
    for ( ProtocolListener listener : this.protocolListeners ) {
      listener.loggedIn();
    }
  }

  void disconnected() {
    // Moves the state through logout before any listener hears of the drop, so listeners already
    // see the post-logout state.
    logout();
    for ( ProtocolListener listener : this.protocolListeners ) {
      // Reports whatever setDisconnectReason stored last, or UNKNOWN if nothing was stored since
      // the last connect.
      listener.disconnected( disconnectReason );
    }
    // Lifecycle plugins are told after all protocol listeners.
    fireLifecycleConnectionClosed();
  }

  public void receivedChatMessage( ChatMessage pChatMessage ) {
    for ( ProtocolListener listener : this.protocolListeners ) {
      listener.receivedChatMessage( pChatMessage );
    }
  }

  public void receivedGroupChatMessage( ChatMessage pChatMessage ) {
    for ( ProtocolListener listener : this.protocolListeners ) {
      listener.receivedGroupChatMessage( pChatMessage );
    }
  }


  @Override
  public DatabaseConnection getDatabaseConnection() {
    return databaseConnection;
  }

  @Override
  public AddressBookConnection getAddressBookConnection() {
    return addressBookConnection;
  }

  @Override
  public FileExchangeProvider getFileExchangeProvider() {
    return fileExchangeProvider;
  }


  MessengerEncryption getEncryption() {
    return encryption;
  }

  public void setDisconnectReason( DisconnectReason disconnectReason ) {
    this.disconnectReason = disconnectReason;
  }

  @Override
  public void sendXMPPFileMessage( final ChatMessage message, final List<XFile> filesWithRef, final Callback<List<XFile>, Throwable> sendFileMessageListener ) throws IOException {
    this.eventQueue.executeEvent( XMPPProtocolState.State.ONLINE, new Runnable() {
      @Override
      public void run() {
        try {
          // Runs the direct sendFileMessage inside the queued task with no resource. Its state
          // result is installed as usual.
          sendFileMessage( message.getMessageId(), message.getTo(), message.getFileMediaType(), filesWithRef, null );
          // Success reports the message's own files, not the filesWithRef list that was sent. Only
          // an IOException reaches onError; other exceptions leave the task.
          sendFileMessageListener.onSuccess( message.getFiles() );
        } catch ( IOException e ) {
          sendFileMessageListener.onError( e );
        }
      }
    } );
  }

  @Override
  public void getUploadUrlsForFiles( final List<XFile> files, final String from, final Callback<List<XFile>, Throwable> uploadUrlsListener ) {
    // Unlike addContacts, the three URL lookups also give the queue the ten-second limit and their
    // callback.
    this.eventQueue.executeEvent( XMPPProtocolState.State.ONLINE, new Runnable() {
      @Override
      public void run() {
        state.getUploadUrlsForFiles( files, from, uploadUrlsListener );
      }
    }, EVENT_TIMEOUT_MILLIS, uploadUrlsListener );
  }

  @Override
  public void getDownloadUrlForFile( final XFile file, final String from, final Callback<XFile, Throwable> downloadUrlListener ) {
    this.eventQueue.executeEvent( XMPPProtocolState.State.ONLINE, new Runnable() {
      @Override
      public void run() {
        state.getDownloadUrlForFile( file, from, downloadUrlListener );
      }
    }, EVENT_TIMEOUT_MILLIS, downloadUrlListener );
  }

  @Override
  public void getDownloadUrlsForFiles( final List<XFile> files, final String from, final Callback<List<XFile>, Throwable> downloadUrlsListener ) {
    this.eventQueue.executeEvent( XMPPProtocolState.State.ONLINE, new Runnable() {
      @Override
      public void run() {
        state.getDownloadUrlsForFiles( files, from, downloadUrlsListener );
      }
    }, EVENT_TIMEOUT_MILLIS, downloadUrlsListener );
  }

  String getLastConnectedUser() {
    return lastConnectedUser;
  }

  void sendIq( final IQ iq, XMPPProtocolState.State stateEnum, final StanzaListener callback, final ExceptionCallback exceptionCallback ) {
    // Runs only as the queue allows for stateEnum. Every failure, including not being connected,
    // reaches the caller through exceptionCallback.
    this.eventQueue.executeEvent( stateEnum, new Runnable() {
      @Override
      public void run() {
        try {
          XMPPProtocolState stateCurrent = state;
          // The state is checked when the task runs, because the connection may have dropped since
          // sendIq was called.
          if ( !( stateCurrent instanceof XMPPProtocolStateConnected ) ) {
            throw new NoConnectionException();
          }

          XMPPConnection connection = ( (XMPPProtocolStateConnected) state ).getConnection();
          // The reply or the error is delivered asynchronously by Smack through the given
          // callbacks.
          connection.sendIqWithResponseCallback( iq, callback, exceptionCallback );
        } catch ( Exception e ) {
          exceptionCallback.processException( e );
        }
      }
    } );
  }

  @Override
  public <T> T getPlugin( Class<T> pluginClass ) {
    // Walks plugins in insertion order and returns the first whose class is the requested type or
    // a subtype of it.
    for ( Object plugin : plugins ) {
      if ( pluginClass.isAssignableFrom( plugin.getClass() ) ) {
        return (T) plugin;
      }
    }
    // An unchecked exception when nothing matches, so callers get no null result.
    throw new RuntimeException( "No plug-in available for " + pluginClass );
  }

  boolean offerMessageToPlugins( RawMessage message ) {
    for ( Object plugin : plugins ) {
      if ( plugin instanceof MessageProcessorPlugin ) {
        // The first processor that returns true consumes the message, and later plugins are not
        // offered it.
        boolean consumed = ( (MessageProcessorPlugin) plugin ).offerMessage( message );
        if ( consumed ) {
          if ( debug ) {
            LOG.info( "Plugin " + plugin.getClass().getSimpleName() + " consumed message " + message );
          }
          return true;
        }
      }
    }
    // Also returned when no plugin is registered or none is a MessageProcessorPlugin.
    return false;
  }

  private void fireLifecycleGetContactsComplete() {
    // Each plugin that is a LifecyclePlugin is called in insertion order; the other hooks below
    // follow the same rule.
    for ( Object plugin : plugins ) {
      if ( plugin instanceof LifecyclePlugin ) {
        ( (LifecyclePlugin) plugin ).onGetContactsComplete();
      }
    }
  }

  private void fireLifecycleConnectionOnline() {
    for ( Object plugin : plugins ) {
      if ( plugin instanceof LifecyclePlugin ) {
        ( (LifecyclePlugin) plugin ).onConnectionOnline();
      }
    }
  }

  private void fireLifecycleConnectionClosed() {
    for ( Object plugin : plugins ) {
      if ( plugin instanceof LifecyclePlugin ) {
        ( (LifecyclePlugin) plugin ).onConnectionClosed();
      }
    }
  }

  static {
    // Unregisters whatever provider handles the x element in the jabber:x:delay namespace before
    // the custom providers are added. Smack's ProviderManager is static, so this block affects
    // every connection in the process.
    ProviderManager.removeExtensionProvider("x", "jabber:x:delay");
    ProviderManager.addExtensionProvider( ArchivedExtension.ELEMENT_NAME, ArchivedExtension.NAME_SPACE, new ArchivedExtension.Provider() );
    ProviderManager.addExtensionProvider( ResultExtension.ELEMENT_NAME, ResultExtension.NAME_SPACE, new ResultExtension.Provider() );
    ProviderManager.addExtensionProvider( FileExtension.ELEMENT_NAME, FileExtension.NAME_SPACE, new FileExtension.Provider() );
    ProviderManager.addExtensionProvider( EncryptedTextExtension.ELEMENT_NAME, EncryptedTextExtension.NAME_SPACE, new EncryptedTextExtension.Provider() );
    ProviderManager.addExtensionProvider( KeyblockExtension.ELEMENT_NAME, KeyblockExtension.NAME_SPACE, new KeyblockExtension.Provider() );
    // The upload and download IQ parsers share one namespace and are told apart by element name.
    ProviderManager.addIQProvider( "upload", "urn:1and1:xmpp:fileexchange", new UploadUrlsIQProvider() );
    ProviderManager.addIQProvider( "download", "urn:1and1:xmpp:fileexchange", new DownloadUrlsIQProvider() );
    ProviderManager.addIQProvider( HistoryQueryResultIQ.ELEMENT_NAME, HistoryQueryResultIQ.NAMESPACE, new HistoryQueryResultIQ.Provider() );
    ProviderManager.addIQProvider( PublicKeyQueryResultIQ.ELEMENT_NAME, PublicKeyQueryResultIQ.NAMESPACE, new PublicKeyQueryResultIQ.Provider() );
    ProviderManager.addIQProvider( ProfileQueryResultIQ.ELEMENT_NAME, ProfileQueryResultIQ.NAMESPACE, new ProfileQueryResultIQ.Provider() );
    ProviderManager.addIQProvider( ProfileVersionQueryResultIQ.ELEMENT_NAME, ProfileVersionQueryResultIQ.NAMESPACE, new ProfileVersionQueryResultIQ.Provider() );
    ProviderManager.addExtensionProvider( ErrorUserRegisteredExtension.ELEMENT_NAME, ErrorUserRegisteredExtension.NAME_SPACE, new ErrorUserRegisteredExtension.Provider() );
    ProviderManager.addExtensionProvider( RoomAffiliationsExtension.ELEMENT, RoomAffiliationsExtension.NAMESPACE, new RoomAffiliationsExtension.Provider() );
    ProviderManager.addExtensionProvider( RoomConfigChangeExtension.ELEMENT, RoomConfigChangeExtension.NAMESPACE, new RoomConfigChangeExtension.Provider() );
    ProviderManager.addExtensionProvider( SmsInvitationExtension.ELEMENT_NAME, SmsInvitationExtension.NAME_SPACE, new SmsInvitationExtension.Provider() );
  }



}
