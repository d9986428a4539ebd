/*
 * start builds a DaggerLibComponent on a PeerModule for the given name and registers a new number
 * through MessengerUsers.register. It then connects a ServerCommunication and waits until both a
 * login callback and SMS registration have been seen. stop disconnects and then shuts down.
 * PeerModule keys its preferences, database and directories by the name, so peers with different
 * names do not share storage, while two peers given the same name do.
 */
package com.meltarix.portal.mobilemessenger.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostApi;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoPreferences;
import com.meltarix.portal.mobilemessenger.gateway.crypto.LocalStorageKeyHelper;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.gateway.data.SQLiteDatabase;
import com.meltarix.portal.mobilemessenger.library.di.components.DaggerLibComponent;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.di.modules.LibModule;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.dao.database.EncryptedDatabase;

/**
 * A second messenger user in the test process: the module's own wiring (LibModule, DaggerLibComponent,
 * ServerCommunication) once more, over its own preferences, database and key files, registered and logged in
 * on the stand-in servers like the app user.
 */
public final class MessengerPeer {

    public final LibComponent component;
    public final ServerCommunication communication;
    public final String phone;
    public final String jid;

    private MessengerPeer(LibComponent component, String phone) {
        this.component = component;
        this.phone = phone;
        // The number passed in comes from MessengerUsers.register, which runs as the constructor's
        // argument. Registration has therefore finished, and the settings hold the user id, before
        // jid is read here.
        this.jid = component.getMessengerSettings().getUserId();
        this.communication = new ServerCommunication(component);
    }

    /** Registers a new peer with its own number and logs it in. */
    public static MessengerPeer start() throws Exception {
        return start("peer");
    }

    /** Starts a peer whose preferences, database and directories are kept under the given name. */
    public static MessengerPeer start(String name) throws Exception {
        final LibComponent component = DaggerLibComponent.builder().libModule(new PeerModule(RuntimeEnvironment.getApplication(), name)).build();
        final MessengerPeer peer = new MessengerPeer(component, MessengerUsers.register(component));
        // An AtomicBoolean carries the flag from the listener to the waiting loop.
        final AtomicBoolean loggedIn = new AtomicBoolean();
        // The listener is added before connect(), so the loggedIn callback cannot fire before
        // anyone listens.
        peer.communication.addCommunicationListener(new ServerCommunication.SimpleServerListener() {
            @Override
            public void loggedIn() {
                loggedIn.set(true);
            }
        });
        peer.communication.connect();
        // MessengerUsers.await polls for up to 30 s while idling the main looper, and fails the
        // test on timeout.
        MessengerUsers.await("the peer's login", () -> loggedIn.get() && component.getMessengerSettings().isSmsRegistered());
        return peer;
    }

    /**
     * The connection is disconnected first and then shut down.
     */
    public void stop() {
        communication.disconnect();
        communication.shutdown();
    }

    /** LibModule with the peer's own raw preferences, database and module directories. */
    static final class PeerModule extends LibModule {
        private final SharedPreferences rawPreferences;
        private final String name;

        PeerModule(Context context, String name) {
            super(context);
            this.name = name;
            // The preferences file is named from the peer's name plus "_messenger", for example
            // "peer_messenger".
            rawPreferences = context.getSharedPreferences(name + "_messenger", Context.MODE_PRIVATE);
        }

        @Override
        public CryptoHelper getCryptoHelper() {
            // Each call makes a new CryptoHelper, and all of them sit over the same raw
            // preferences.
            return new CryptoHelper(rawPreferences);
        }

        @Override
        public SharedPreferences getSharedPreferences(Context context, CryptoHelper cryptoHelper) {
            return new CryptoPreferences(cryptoHelper, rawPreferences);
        }

        @Override
        public SQLiteDatabase getDatabase(Context context, CryptoHelper cryptoHelper) {
            // Native libraries are checked and loaded before the encrypted database is opened.
            checkLoadNativeLibs(context);
            // The database name is the upper-cased peer name, for example PEER for "peer".
            final EncryptedDatabase db = (EncryptedDatabase) LocalStorageKeyHelper.getWritableDatabase(cryptoHelper, new Database(context, name.toUpperCase()));
            return new SQLiteDatabase.Encrypted(db.getSQLiteDatabase());
        }

        @Override
        public Directories provideDirectories(HostApi hostApi) {
            // TestHost provides the module directories under the peer's name.
            return TestHost.directories(getApplicationContext(), name);
        }
    }
}
